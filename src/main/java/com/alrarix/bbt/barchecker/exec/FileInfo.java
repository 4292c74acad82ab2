package com.alrarix.bbt.barchecker.exec;

import java.io.File;

/**
 * One file entry of a package as ZipHelper sees it: its name, its type and where it was extracted.
 */
public class FileInfo {

    private String name;
    /**
     * Compared with == in ZipHelper, so it must hold an interned string there.
     */
    private String mimeType;
    private File path;

    public FileInfo(String name) {
        this.name = name;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setPath(File path) {
        this.path = path;
    }
}

/*
 * Adds ELF header text to a file checker: run(file, header) stores the header before delegating,
 * so the subclass's run() can match patterns against it.
 */
package com.alrarix.bbt.barchecker.checkers;

import java.io.File;

public abstract class ElfHeaderChecker extends AbstractFileChecker {

    protected String elfHeader;

    public String getElfHeader() {
        return elfHeader;
    }

    public void setElfHeader(String elfHeader) {
        this.elfHeader = elfHeader;
    }

    public synchronized void run(File file, String elfHeader) {
        setElfHeader(elfHeader);
        run(file);
    }
}

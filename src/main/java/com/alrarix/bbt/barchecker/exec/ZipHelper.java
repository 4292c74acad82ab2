/*
 * Reads a zip archive in two passes. readPackage walks every entry, parses META-INF/MANIFEST.MF
 * into per-asset FileInfo records with their declared types, and tags untyped entries whose first
 * bytes look like ELF as "Qnx/Elf". extractByType then walks the archive again and writes out the
 * entries whose recorded type equals the requested one, rejecting any path that escapes the target
 * directory. The manifest text is kept for regex attribute lookups.
 */
package com.alrarix.bbt.barchecker.exec;

import com.alrarix.bbt.bar.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipHelper {

    /**
     * Keyed by entry name in archive order; extractByType relies on readPackage having added every
     * non-directory entry.
     */
    protected LinkedHashMap<String, FileInfo> barAssets = new LinkedHashMap<String, FileInfo>();
    protected String manifest;
    protected File barFile;

    public ZipHelper(File barFile) {
        this.barFile = barFile;
    }

    public List<File> extractByType(File tmpDir, String mime) throws IOException {
        ArrayList<File> res = new ArrayList<File>();
        // A null manifest means readPackage has not run yet, or found no manifest, in which case
        // the archive is rescanned on every call.
        if (manifest == null) {
            readPackage();
        }
        // Interned so the identity check below matches types interned when parsed; a literal such
        // as "Qnx/Elf" is interned by the language too.
        mime = mime.intern();
        // extract all with given type
        ZipInputStream zip = new ZipInputStream(new FileInputStream(barFile));
        try {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory())
                    continue;
                String name = entry.getName();
                FileInfo info = barAssets.get(name);

                if (info.getMimeType() == mime) {
                    File file = new File(tmpDir, name);
                    // Canonical paths resolve ".." segments, so an entry named "../x" lands
                    // outside tmpDir and is rejected before anything is written.
                    if (!isInsideDir(tmpDir, file)) {
                        throw new IOException("Entry is outside of the target dir: " + name);
                    }
                    res.add(file);
                    info.setPath(file);
                    FileUtils.readEntryToFile(zip, file);
                }
                zip.closeEntry();
            }
        } finally {
            try {
                zip.close();
            } catch (IOException ex) {
            }
        }
        return res;
    }

    private static boolean isInsideDir(File dir, File file) throws IOException {
        // Appending the separator keeps "/tmp/a" from accepting "/tmp/ab/file" as inside it.
        String dirPath = (dir != null ? dir : new File("")).getCanonicalPath();
        if (!dirPath.endsWith(File.separator)) {
            dirPath += File.separator;
        }
        return file.getCanonicalPath().startsWith(dirPath);
    }

    public void readPackage() throws IOException {
        ZipInputStream zip = new ZipInputStream(new FileInputStream(barFile));
        try {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory())
                    continue;
                String name = entry.getName();
                // Replaced later by the manifest's FileInfo when the manifest names this asset; an
                // entry after the manifest keeps the FileInfo the manifest gave it.
                barAssets.putIfAbsent(name, new FileInfo(name));
                if (name.equals("META-INF/MANIFEST.MF")) {
                    manifest = readEntryToString(zip);
                    populateBarAssets();
                } else {
                    FileInfo info = barAssets.get(name);
                    if (info == null) {
                        info = new FileInfo(name);
                        barAssets.put(name, info);
                    }
                    // Only entries the manifest gave no type are sniffed; one read may return
                    // fewer than 1024 bytes, and fewer than 4 skips the check.
                    if (info.getMimeType() == null) {
                        // check if ELF file by reading first bytes
                        byte[] buffer = new byte[1024];
                        int n = zip.read(buffer, 0, buffer.length);
                        if (n >= 4 && FileUtils.isElfBytes(buffer)) {
                            info.setMimeType("Qnx/Elf");
                        }
                    }
                }

                zip.closeEntry();
            }
        } finally {
            try {
                zip.close();
            } catch (IOException ex) {
            }
        }
    }

    private void populateBarAssets() {
        String attr;
        String value;
        // One "name: value" attribute per line; ^ and $ match at each line's start and end.
        Pattern pattern = Pattern.compile("^([^:\\n]*): (.*)$", Pattern.MULTILINE);
        Matcher matcher = pattern.matcher(manifest);
        FileInfo cur = null;
        while (matcher.find()) {
            attr = matcher.group(1);
            value = matcher.group(2);
            // A type line counts only after a name line: a type before any name is ignored, and a
            // later type line overrides the current asset's type.
            if ("Archive-Asset-Name".equals(attr)) {
                cur = new FileInfo(value);
                barAssets.put(value, cur);
            } else if ("Archive-Asset-Type".equals(attr) && cur != null) {
                cur.setMimeType(value.intern());
            }
        }
    }

    protected String readEntry(String asset) throws IOException {
        return FileUtils.readZipTextEntry(barFile, asset, "UTF-8");
    }

    protected String readEntryToString(ZipInputStream zip) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (;;) {
            int n = zip.read(buffer, 0, buffer.length);
            if (n < 0)
                break;
            out.write(buffer, 0, n);
        }
        // Reads until ZipInputStream returns -1 at the end of the current entry, then decodes the
        // bytes as UTF-8.
        return out.toString("UTF-8");
    }

    protected List<String> getManifestAttrs(String attr) {
        return getManifestAttrs(attr, manifest);
    }

    protected String getManifestAttr(String attr) {
        return getManifestAttr(attr, manifest, 1);
    }

    protected String getManifestAttr(String attr, int index) {
        return getManifestAttr(attr, manifest, index);
    }

    protected String getManifestAttr(String attr, String manifest) {
        return getManifestAttr(attr, manifest, 1);
    }

    /**
     * index is 1-based, so 2 returns the second occurrence; 0, negatives or too few matches give
     * null.
     */
    protected String getManifestAttr(String attr, String manifest, int index) {
        List<String> attrs = getManifestAttrs(attr, manifest);
        if (attrs.size() >= index && index > 0) {
            return attrs.get(index - 1);
        }
        return null;
    }

    protected List<String> getManifestAttrs(String attr, String manifest) {
        List<String> results = new ArrayList<String>();
        // attr is used as a regular expression as given and the pattern is not anchored, so "Name"
        // also matches inside "Archive-Asset-Name: x"; each match takes the rest of that line,
        // since . stops at line ends.
        Pattern pattern = Pattern.compile(attr + ": (.*)");
        Matcher matcher = pattern.matcher(manifest);
        while (matcher.find()) {
            results.add(matcher.group(1));
        }

        return results;
    }
}

/*
 * Reports OK when the ELF header text contains GNU_RELRO anywhere and an error otherwise, under
 * the code RELRO.
 */
package com.alrarix.bbt.barchecker.checkers;

import java.util.regex.Pattern;

public class RelroChecker extends ElfHeaderChecker {

    private Pattern executableRELRO = Pattern.compile("GNU_RELRO");

    @Override
    public void run() {
        // find() searches the whole text, so the marker may sit on any line.
        if (executableRELRO.matcher(elfHeader).find()) {
            ok("binary file compiled with RELRO protection");
        } else {
            error("binary file is not compiled with RELRO. Compile with -Wl,-z,relro linker option");
        }
    }

    @Override
    public String getCode() {
        return "RELRO";
    }

}

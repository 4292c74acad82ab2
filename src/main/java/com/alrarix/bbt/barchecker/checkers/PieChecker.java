/*
 * Judges position independence from ELF header text: a "Type: EXEC" match is an error, a "Type:
 * DYN" match is OK, and anything else is a warning.
 */
package com.alrarix.bbt.barchecker.checkers;

import java.util.regex.Pattern;

public class PieChecker extends ElfHeaderChecker {

    private Pattern executableNonPie = Pattern.compile("Type:\\s*EXEC");
    private Pattern executablePieOrDyn = Pattern.compile("Type:\\s*DYN");

    @Override
    public void run() {
        // EXEC is tested first, so text naming both types counts as not position independent.
        if (executableNonPie.matcher(elfHeader).find()) {
            error("binary file is not position independent. Compile with -fPIE compiler and -pie linker options");
        } else
            if (executablePieOrDyn.matcher(elfHeader).find()) {
                ok("binary file is position independent");
            } else {
                // Goes straight to the reporter, so this message has no "PIE - " prefix.
                reporter.warning(file, "cannot determine if binary is position independent");
            }
    }

    @Override
    public String getCode() {
        return "PIE";
    }

}

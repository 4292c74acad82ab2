/*
 * Prints problems to an error stream, each prefixed with its severity and file names, and counts
 * errors for the tool's exit status. The main file is set per top-level input and shapes every
 * prefix.
 */
package com.alrarix.bbt.barchecker;

import java.io.File;
import java.io.PrintStream;

public class ProblemReporter 
{
    /**
     * Declaration order matters: report compares ordinals, so OK and INFO are hidden unless
     * verbose, and only ERROR is counted.
     */
    public enum Severity
    {
        OK,
        INFO,
        WARNING,
        ERROR,
    };
    
    private File mainFile;
    private int errCount;
    private boolean verbose;
    private PrintStream err = System.err;

    public void report(Severity sev, File file, String msg)
    {
        if (!this.verbose && sev.ordinal() <= Severity.INFO.ordinal()) return;
        // The prefix depends on both files. With mainFile app.bar and file lib.so it prints
        // "WARNING: app.bar: lib.so: msg"; with file null it prints "WARNING: app.bar: msg".
        if  (file == null && this.mainFile == null)
        {
            err.println(sev.name() + ": " +  msg);
        }else if (file == null)
        {
            err.println(sev.name() + ": "  + mainFile.getName() + ": " + msg);
        }else if (!file.equals(mainFile) && mainFile != null)
        {
            err.println(sev.name() + ": " + mainFile.getName() + ": "+ file.getName() + ": " + msg);
        }else  // file equals mainFile, or mainFile is null
        {
            err.println(sev.name() + ": " +  file.getName() + ": " + msg);
        }
        if (sev.ordinal() >= Severity.ERROR.ordinal())
        {
            this.errCount += 1;
        }
    }
    public void error(File file, String msg)
    {
        report(Severity.ERROR, file, msg);
    }
    public void info(File file, String msg)
    {
        report(Severity.INFO, file, msg);
    }
    public void warning(File file, String msg)
    {
        report(Severity.WARNING, file, msg);
    }
    /**
     * Unlike report, this always names mainFile, so setMainFile must have been called first.
     */
    public void info(String msg)
    {
        if (verbose) err.println(Severity.INFO.name() + ": " +  mainFile.getName() + ": " + msg);
    }
    public int getErrCount()
    {
        return errCount;
    }
    public boolean isVerbose()
    {
        return verbose;
    }
    public void setVerbose(boolean verbose)
    {
        this.verbose = verbose;
    }
    public File getMainFile()
    {
        return mainFile;
    }
    public void setMainFile(File mainFile)
    {
        this.mainFile = mainFile;
    }
    /**
     * Prints only when verbose, since it goes through info.
     */
    public void done()
    {
        if (this.errCount == 0) info("no errors found");
        else info("found " + this.errCount + " errors");
    }
    public void redirectErr(PrintStream stream)
    {
        this.err = stream;
    }
}

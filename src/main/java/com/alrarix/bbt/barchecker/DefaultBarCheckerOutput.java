/*
 * Adds trace lines, printed only while trace is on, to the error stream with a "trace: " prefix,
 * leaving standard output for help and version text.
 */
package com.alrarix.bbt.barchecker;

import com.alrarix.bbt.packager.DefaultPackagerOutput;

import java.io.PrintStream;

public class DefaultBarCheckerOutput extends DefaultPackagerOutput
{
    public void printTrace(String msg)
    {
        if (isTraceOn())
        {
            getErrorStream().println("trace: " + msg);
        }
    }

    @Override
    public void setOutputStream(PrintStream out)
    {
        super.setOutputStream(out);
    }

    @Override
    public void setErrorStream(PrintStream err)
    {
        super.setErrorStream(err);
    }
}

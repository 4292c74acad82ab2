/*
 * Contract for packager reporting: info, warning, trace, success and fatal-error messages, verbose
 * and trace switches, and access to the underlying output and error streams.
 */
package com.alrarix.bbt.packager;

import java.io.PrintStream;

/**
 * Output interface for packager
 */

public interface IPackagerOutput{

	public void printInfo (String message);

	public void printWarning(String message);
	
	public void printFatalError(Throwable e);

	public void printTrace(String message);
	
	public void printSuccess(String message);

	public PrintStream getErrorStream();

	public PrintStream getOutputStream();

	public void setVerbose(boolean verbose);

	public void setTrace(boolean trace);

}

package com.alrarix.bbt.packager;

import java.io.PrintStream;

/**
 * Output interface for packager
 */

public interface IPackagerOutput{

	public void printInfo (String string);

	public void printWarning(String string);
	
	/**
	 * Implementations may end the process here, as DefaultPackagerOutput does.
	 */
	public void printFatalError(Throwable e);

	public void printTrace(String string);
	
	public void printSuccess(String string);

	public PrintStream getErrorStream();

	public PrintStream getOutputStream();

	public void setVerbose(boolean b);

	public void setTrace(boolean b);

}

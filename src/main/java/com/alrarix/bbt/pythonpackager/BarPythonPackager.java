/*
 * Python variant of the native packager. main builds an instance and calls runPackager with the
 * raw arguments. The overrides supply the tool name, install a PythonValueProvider and print
 * Python-specific usage text.
 */
package com.alrarix.bbt.pythonpackager;

import com.alrarix.bbt.nativepackager.BarNativePackager;
import com.alrarix.bbt.packager.Option;

public class BarPythonPackager extends BarNativePackager
{

	@Override
	protected String getToolName()
	{
		return "blackberry-pythonpackager";
	}
	
	/**
	 * Swapping in PythonValueProvider changes the assets folder, entry point path and entry point
	 * type that the provider reports.
	 */
	@Override
	protected void initializeProvider()
	{
		setProvider(new PythonValueProvider());
	}

	public static void main(String[] args)
	{
		BarPythonPackager packager = new BarPythonPackager();
		packager.runPackager(args);
	}
	
	/**
	 * Prints the version, a usage line built from getToolName, descriptions of the positional
	 * arguments, then only PUBLIC options from the inherited list. It ends with two example
	 * command lines.
	 */
	@Override
	protected void printHelp()
	{
		printVersion();
		System.out.println("Application allows to create a BAR package from python files and/or deploy the package to target platform");
		System.out.println("Usage:");
		System.out.println("  " + getToolName() + " [<commands>] [<options>] <bar-package> [<app-desc> <files>]");
		System.out.println("Where:");
		System.out.println("  <bar-package>           - a path for the output BAR file");
		System.out.println("  <app-desc>              - a path to the application descriptor file (bar-descriptor.xml)");
		System.out.println("  <files>                 - paths to files or directories to include in a package.\n"
				+ "  These paths can be absolute or relative to a current directory.\n"
				+ "  The resulting location in the package would be a tail path of the file, unless overridden by -C or -e options:");
		options.printHelp(Option.OptionVisibity.PUBLIC);
		System.out.println("\nExamples:");
		System.out.println("Create a development BAR file with (main.py,locale) assets:");
		System.out.println("   " + getToolName() + " -package out.bar -devMode bar-descriptor.xml main.py -C /tmp /tmp/locale/");
		System.out.println();
		System.out.println("Create a signed BAR file for publishing with (main.py,icon.png) assets:");
		System.out.println("   " + getToolName() + " -package out.bar -buildId buildId.txt "
				+ "-sign -storepass 123456 bar-descriptor.xml main.py icon.png");

	}

}

// Stand-in for the outside BAR archive and manifest library: the host operating system.
package com.garrobex.tools.bar;

public final class Os
{
	private static final String NAME = System.getProperty("os.name", "").toLowerCase();

	public static boolean isWindows()
	{
		return NAME.startsWith("windows");
	}

	public static boolean isMac()
	{
		return NAME.startsWith("mac");
	}
}

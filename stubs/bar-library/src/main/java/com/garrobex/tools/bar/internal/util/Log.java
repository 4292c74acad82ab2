// Stand-in for the outside BAR archive and manifest library: messages go to stderr.
package com.garrobex.tools.bar.internal.util;

public final class Log
{
	public static void error(String message)
	{
		System.err.println(message);
	}

	public static void warning(String message)
	{
		System.err.println(message);
	}
}

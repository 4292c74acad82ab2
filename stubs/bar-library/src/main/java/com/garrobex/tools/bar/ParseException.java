// Stand-in for the outside BAR archive and manifest library: a manifest that cannot be read.
package com.garrobex.tools.bar;

public class ParseException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ParseException(String message)
	{
		super(message);
	}
}

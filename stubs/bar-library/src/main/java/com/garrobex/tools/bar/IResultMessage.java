// Stand-in for the outside BAR archive and manifest library: one validation message.
package com.garrobex.tools.bar;

public interface IResultMessage
{
	boolean isError();

	String toString();
}

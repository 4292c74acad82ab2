// Stand-in for the outside BAR archive and manifest library: a manifest section (attributes between blank lines).
package com.garrobex.tools.bar;

public interface ISection
{
	IAttribute getAttribute(String name);
}

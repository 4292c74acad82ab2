// Stand-in for the outside BAR archive and manifest library: one "Name: value" manifest attribute.
package com.garrobex.tools.bar.internal.manifest;

import com.garrobex.tools.bar.IAttribute;

public class Attribute implements IAttribute
{
	private final String name;
	private String value;

	Attribute(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}

	void setValue(String value)
	{
		this.value = value;
	}
}

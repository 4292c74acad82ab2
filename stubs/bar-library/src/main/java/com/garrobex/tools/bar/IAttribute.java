// Stand-in for the outside BAR archive and manifest library: one "Name: value" manifest attribute.
package com.garrobex.tools.bar;

public interface IAttribute
{
	String getValue();
}

// Stand-in for the outside BAR archive and manifest library: whether a package is validated as signed.
package com.garrobex.tools.bar;

public enum SigningType
{
	UNSIGNED, SIGNED;
}

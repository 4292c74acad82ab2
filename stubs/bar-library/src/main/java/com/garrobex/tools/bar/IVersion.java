// Stand-in for the outside BAR archive and manifest library: a specification version.
package com.garrobex.tools.bar;

public interface IVersion extends Comparable<IVersion>
{
}

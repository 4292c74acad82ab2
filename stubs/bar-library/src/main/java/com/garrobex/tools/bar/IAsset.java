// Stand-in for the outside BAR archive and manifest library: a file or folder in a BAR's asset tree.
package com.garrobex.tools.bar;

public interface IAsset
{
	/** @return the child of this folder with the given name, or null */
	IAsset getChild(String name);

	void setName(String name);
}

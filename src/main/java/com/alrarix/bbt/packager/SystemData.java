package com.alrarix.bbt.packager;

/**
 * A system data package's type and requires string, and whether it persists.
 */
public class SystemData extends SystemType
{
	/**
	 * False until setPermanent(true) is called.
	 */
	private boolean permanent;

	public boolean isPermanent()
	{
		return permanent;
	}

	public void setPermanent(boolean permanent)
	{
		this.permanent = permanent;
	}
}

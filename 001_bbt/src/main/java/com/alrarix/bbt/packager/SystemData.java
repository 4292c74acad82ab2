package com.alrarix.bbt.packager;

/**
 * Plain holder of a system data package's type, requires string and persistence.
 */
public class SystemData
{
	private String type;
	private String requires;
	private boolean permanent;

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getRequires()
	{
		return requires;
	}

	public void setRequires(String requires)
	{
		this.requires = requires;
	}

	public boolean isPermanent()
	{
		return permanent;
	}

	public void setPermanent(boolean permanent)
	{
		this.permanent = permanent;
	}
}

/*
 * Plain holder for a type string and its requires string, both null until set.
 */
package com.alrarix.bbt.packager;

public class SystemType
{
	private String type;
	private String requires;
	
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
	
}

package com.alrarix.bbt.packager;

/**
 * Plain holder of a device configuration package's type, written as Device-Configuration-Type.
 */
public class DeviceConfiguration
{
	/**
	 * Null until setType is called.
	 */
	private String type;

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}
}

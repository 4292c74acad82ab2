// Stand-in for the outside BAR archive and manifest library: the manifest's Package-Type values.
package com.garrobex.tools.bar;

public enum PackageType
{
	APPLICATION("application"), SYSTEM_DATA("system-data"), DEVICE_CONFIG("device-config"), SYSTEM("system");

	private final String value;

	private PackageType(String value)
	{
		this.value = value;
	}

	/** The Package-Type value written to a manifest. */
	@Override
	public String toString()
	{
		return value;
	}

	public static PackageType parsePackageType(String value)
	{
		for (PackageType type : values())
		{
			if (type.value.equalsIgnoreCase(value))
			{
				return type;
			}
		}
		throw new IllegalArgumentException("Invalid package type '" + value + "'.");
	}
}

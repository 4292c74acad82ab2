// Stand-in for the outside BAR archive and manifest library: a dotted version such as 1.5.
package com.garrobex.tools.bar;

public class Version implements IVersion
{
	private final String text;
	private final int[] parts;

	public Version(String text)
	{
		if (text == null || !text.matches("\\d+(\\.\\d+)*"))
		{
			throw new IllegalArgumentException("Invalid version '" + text + "'.");
		}
		this.text = text;
		String[] segments = text.split("\\.");
		parts = new int[segments.length];
		for (int i = 0; i < segments.length; i++)
		{
			parts[i] = Integer.parseInt(segments[i]);
		}
	}

	/** Missing segments count as 0, so 1.5 equals 1.5.0. */
	public int compareTo(IVersion other)
	{
		int[] o = ((Version) other).parts;
		for (int i = 0; i < Math.max(parts.length, o.length); i++)
		{
			int a = i < parts.length ? parts[i] : 0;
			int b = i < o.length ? o[i] : 0;
			if (a != b)
			{
				return a < b ? -1 : 1;
			}
		}
		return 0;
	}

	@Override
	public String toString()
	{
		return text;
	}
}

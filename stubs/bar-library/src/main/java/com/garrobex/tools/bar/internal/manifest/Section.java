// Stand-in for the outside BAR archive and manifest library: a manifest section, named by its first attribute.
package com.garrobex.tools.bar.internal.manifest;

import com.garrobex.tools.bar.ISection;

import java.util.ArrayList;
import java.util.List;

public class Section implements ISection
{
	/** Section names; an attribute belongs to the first whose name is the attribute's or its prefix. */
	private static final String[] NAMES = { "Archive-Asset", "Archive", "Package", "Application", "Entry-Point", "Invoke-Target",
			"Device-Configuration", "System-Data", "System" };

	private final List<Attribute> attributes = new ArrayList<Attribute>();

	public static String getSectionNameForAttribute(String attribute)
	{
		for (String name : NAMES)
		{
			if (attribute.equals(name) || attribute.startsWith(name + "-"))
			{
				return name;
			}
		}
		return attribute;
	}

	public String getName()
	{
		return attributes.isEmpty() ? null : getSectionNameForAttribute(attributes.get(0).getName());
	}

	public Attribute getAttribute(String name)
	{
		for (Attribute attribute : attributes)
		{
			if (attribute.getName().equals(name))
			{
				return attribute;
			}
		}
		return null;
	}

	public List<Attribute> getAttributes()
	{
		return attributes;
	}

	/** Adds an attribute; a name may repeat (e.g. Invoke-Target-Filter). */
	public Attribute add(String name, String value)
	{
		Attribute attribute = new Attribute(name, value);
		attributes.add(attribute);
		return attribute;
	}

	public void setAttributeValue(String name, String value)
	{
		Attribute attribute = getAttribute(name);
		if (attribute == null)
		{
			add(name, value);
		}
		else
		{
			attribute.setValue(value);
		}
	}
}

// Stand-in for the outside BAR archive and manifest library: a manifest read from or written to "Name: value" lines.
package com.garrobex.tools.bar.internal.manifest;

import com.garrobex.tools.bar.IAttribute;
import com.garrobex.tools.bar.IManifest;
import com.garrobex.tools.bar.IResultSet;
import com.garrobex.tools.bar.IRuleSet;
import com.garrobex.tools.bar.ISection;
import com.garrobex.tools.bar.IVersion;
import com.garrobex.tools.bar.PackageType;
import com.garrobex.tools.bar.ParseException;
import com.garrobex.tools.bar.Version;
import com.garrobex.tools.bar.internal.validation.RuleSet;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Manifest implements IManifest
{
	/** Longest line written; longer ones go on in continuation lines that begin with one space. */
	private static final int MAX_LINE = 288;

	private final List<Section> sections = new ArrayList<Section>();
	private final List<LocalizedManifest> localizedManifests = new ArrayList<LocalizedManifest>();
	private String name = "MANIFEST.MF";

	/**
	 * Reads UTF-8 manifest text: sections are split by blank lines, a line beginning with one space continues the
	 * attribute before it.
	 */
	public void parse(byte[] bytes, String fileName) throws UnsupportedEncodingException, ParseException
	{
		String text;
		try
		{
			text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
		}
		catch (CharacterCodingException e)
		{
			throw new UnsupportedEncodingException(fileName + " is not UTF-8 encoded.");
		}
		if (text.startsWith("\uFEFF"))
		{
			text = text.substring(1);
		}
		name = fileName;
		Section section = null;
		Attribute last = null;
		String[] lines = text.split("\r?\n");
		for (int i = 0; i < lines.length; i++)
		{
			String line = lines[i];
			if (line.isEmpty())
			{
				section = null;
				last = null;
			}
			else if (line.startsWith(" "))
			{
				if (last == null)
				{
					throw new ParseException(fileName + ": line " + (i + 1) + ": continuation line without an attribute.");
				}
				last.setValue(last.getValue() + line.substring(1));
			}
			else
			{
				int colon = line.indexOf(':');
				if (colon < 1)
				{
					throw new ParseException(fileName + ": line " + (i + 1) + ": expected 'Name: value'.");
				}
				if (section == null)
				{
					section = new Section();
					sections.add(section);
				}
				String value = line.substring(colon + 1);
				last = section.add(line.substring(0, colon), value.startsWith(" ") ? value.substring(1) : value);
			}
		}
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public List<Section> getSectionList()
	{
		return sections;
	}

	public List<LocalizedManifest> getLocalizedManifests()
	{
		return localizedManifests;
	}

	public String getAttributeValue(String name)
	{
		IAttribute attribute = getAttribute(name);
		return attribute == null ? null : attribute.getValue();
	}

	public IAttribute getAttribute(String name)
	{
		for (Section section : sections)
		{
			Attribute attribute = section.getAttribute(name);
			if (attribute != null)
			{
				return attribute;
			}
		}
		return null;
	}

	public List<ISection> getSections(String name)
	{
		List<ISection> result = new ArrayList<ISection>();
		for (Section section : sections)
		{
			if (name.equals(section.getName()))
			{
				result.add(section);
			}
		}
		return result;
	}

	/** Sets the first attribute of this name, or adds it to the first section it belongs to (a new one if none). */
	public void setAttributeValue(String name, String value)
	{
		Attribute attribute = (Attribute) getAttribute(name);
		if (attribute != null)
		{
			attribute.setValue(value);
			return;
		}
		String sectionName = Section.getSectionNameForAttribute(name);
		for (Section section : sections)
		{
			if (sectionName.equals(section.getName()))
			{
				section.add(name, value);
				return;
			}
		}
		Section section = new Section();
		section.add(name, value);
		sections.add(section);
	}

	public PackageType getPackageType()
	{
		try
		{
			return PackageType.parsePackageType(getAttributeValue("Package-Type"));
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}

	public IVersion getVersion()
	{
		try
		{
			return new Version(getAttributeValue("Archive-Manifest-Version"));
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}

	public IResultSet validate(IRuleSet ruleSet)
	{
		return ((RuleSet) ruleSet).validate(this);
	}

	public void addLocalizedManifest(LocalizedManifest manifest)
	{
		localizedManifests.add(manifest);
	}

	public String toCompliantString()
	{
		StringBuilder text = new StringBuilder();
		for (Section section : sections)
		{
			if (section.getAttributes().isEmpty())
			{
				continue;
			}
			if (text.length() > 0)
			{
				text.append('\n');
			}
			for (Attribute attribute : section.getAttributes())
			{
				String line = attribute.getName() + ": " + attribute.getValue();
				text.append(line, 0, Math.min(MAX_LINE, line.length())).append('\n');
				for (int i = MAX_LINE; i < line.length(); i += MAX_LINE - 1)
				{
					text.append(' ').append(line, i, Math.min(i + MAX_LINE - 1, line.length())).append('\n');
				}
			}
		}
		return text.toString();
	}
}

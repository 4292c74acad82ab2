// Stand-in for the outside BAR archive and manifest library: a BAR manifest (MANIFEST.MF).
package com.garrobex.tools.bar;

import com.garrobex.tools.bar.internal.manifest.LocalizedManifest;

import java.util.List;

public interface IManifest
{
	/** @return the value of the first attribute with this name, or null */
	String getAttributeValue(String name);

	IAttribute getAttribute(String name);

	List<ISection> getSections(String name);

	void setAttributeValue(String name, String value);

	/** @return the Package-Type, or null if it is missing or invalid */
	PackageType getPackageType();

	/** @return the Archive-Manifest-Version, or null if it is missing or invalid */
	IVersion getVersion();

	IResultSet validate(IRuleSet ruleSet);

	void addLocalizedManifest(LocalizedManifest manifest);

	/** @return the manifest text: "Name: value" lines, sections split by blank lines, long lines continued */
	String toCompliantString();
}

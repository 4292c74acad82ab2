// Stand-in for the outside BAR archive and manifest library: the manifest rules for one version, package type and signing type.
package com.garrobex.tools.bar.internal.validation;

import com.garrobex.tools.bar.IResultSet;
import com.garrobex.tools.bar.IRuleSet;
import com.garrobex.tools.bar.IVersion;
import com.garrobex.tools.bar.PackageType;
import com.garrobex.tools.bar.SigningType;
import com.garrobex.tools.bar.Version;
import com.garrobex.tools.bar.internal.manifest.Attribute;
import com.garrobex.tools.bar.internal.manifest.LocalizedManifest;
import com.garrobex.tools.bar.internal.manifest.Manifest;
import com.garrobex.tools.bar.internal.manifest.Section;

public class RuleSet implements IRuleSet
{
	/**
	 * Attribute, first specification version, package types it belongs to (A application, Y system data, D device
	 * config, S system, * every type), flags: r required, s required when signed, n no continuation lines.
	 */
	private static final String[][] RULES = {
		{ "Archive-Manifest-Version", "1.0", "*", "rn" },
		{ "Archive-Created-By", "1.0", "*", "" },
		{ "Package-Type", "1.0", "*", "rn" },
		{ "Package-Author", "1.0", "*", "r" },
		{ "Package-Author-Id", "1.0", "*", "sn" },
		{ "Package-Name", "1.0", "*", "r" },
		{ "Package-Id", "1.0", "*", "rn" },
		{ "Package-Version", "1.0", "*", "r" },
		{ "Package-Version-Id", "1.0", "*", "n" },
		{ "Package-Architecture", "1.0", "*", "" },
		{ "Package-Locale", "1.0", "*", "" },
		{ "Application-Name", "1.0", "A", "r" },
		{ "Application-Id", "1.0", "A", "r" },
		{ "Application-Description", "1.0", "A", "" },
		{ "Application-Version", "1.0", "A", "r" },
		{ "Application-Version-Id", "1.0", "A", "n" },
		{ "Application-Category", "1.0", "A", "" },
		{ "Application-Requires-System", "1.1", "A", "" },
		{ "Application-Development-Mode", "1.1", "A", "n" },
		{ "Entry-Point-Localization", "1.0", "A", "" },
		{ "Entry-Point-Name", "1.0", "A", "" },
		{ "Entry-Point-Key", "1.5", "A", "n" },
		{ "Entry-Point", "1.0", "A", "r" },
		{ "Entry-Point-Type", "1.0", "A", "r" },
		{ "Entry-Point-Icon", "1.0", "A", "" },
		{ "Entry-Point-Splash-Screen", "1.1", "A", "" },
		{ "Entry-Point-Orientation", "1.1", "A", "" },
		{ "Entry-Point-User-Actions", "1.1", "A", "" },
		{ "Entry-Point-System-Actions", "1.1", "A", "" },
		{ "Invoke-Target-Key", "1.5", "A", "n" },
		{ "Invoke-Target-Label", "1.0", "A", "" },
		{ "Invoke-Target-Icon", "1.0", "A", "" },
		{ "Invoke-Target-Splash-Screen", "1.0", "A", "" },
		{ "Invoke-Target-Entry-Point-Ref", "1.5", "A", "" },
		{ "Invoke-Target-Type", "1.5", "A", "" },
		{ "Invoke-Target-Filter", "1.5", "A", "" },
		{ "Invoke-Target-Require-Capabilities", "1.5", "A", "" },
		{ "Device-Configuration-Type", "1.0", "D", "" },
		{ "System-Data-Type", "1.0", "Y", "" },
		{ "System-Data-Requires-System", "1.0", "Y", "" },
		{ "System-Data-Persistence", "1.0", "Y", "" },
		{ "System-Type", "1.0", "S", "" },
		{ "System-Requires-Version", "1.0", "S", "" },
		{ "Archive-Asset-Name", "1.0", "*", "" },
		{ "Archive-Asset-SHA-512-Digest", "1.0", "*", "n" },
		{ "Archive-Asset-Type", "1.1", "*", "" },
	};

	/** Letters of the package types in RULES, in PackageType's order. */
	private static final String TYPE_LETTERS = "AYDS";

	private final IVersion version;
	private final PackageType packageType;
	private final SigningType signingType;

	public RuleSet(IVersion version, PackageType packageType, SigningType signingType)
	{
		this.version = version;
		this.packageType = packageType;
		this.signingType = signingType;
	}

	public boolean isAttributeContinuationAllowed(String section, String attribute)
	{
		String[] rule = find(attribute);
		return rule == null || rule[3].indexOf('n') < 0;
	}

	/**
	 * Checks a manifest and its localized manifests: required attributes (main manifest only) and attributes newer
	 * than this rule set's version are errors, unknown attributes are warnings.
	 */
	public IResultSet validate(Manifest manifest)
	{
		ResultSet results = new ResultSet();
		for (String[] rule : RULES)
		{
			String value = manifest.getAttributeValue(rule[0]);
			if (isRequired(rule) && (value == null || value.trim().isEmpty()))
			{
				results.addError(manifest.getName() + ": Missing required attribute '" + rule[0] + "'.");
			}
		}
		checkAttributes(manifest, results);
		for (LocalizedManifest localizedManifest : manifest.getLocalizedManifests())
		{
			checkAttributes(localizedManifest, results);
		}
		return results;
	}

	private void checkAttributes(Manifest manifest, ResultSet results)
	{
		for (Section section : manifest.getSectionList())
		{
			for (Attribute attribute : section.getAttributes())
			{
				String[] rule = find(attribute.getName());
				if (rule == null)
				{
					results.addWarning(manifest.getName() + ": Unknown attribute '" + attribute.getName() + "'.");
				}
				else if (!isInVersion(rule))
				{
					results.addError(manifest.getName() + ": Attribute '" + attribute.getName() + "' requires Archive-Manifest-Version "
							+ rule[1] + " or later, not " + version + ".");
				}
			}
		}
	}

	/** @return a manifest with this rule set's attributes (all, or the required ones only), asset sections left out */
	public Manifest generateTemplate(boolean includeOptional)
	{
		Manifest manifest = new Manifest();
		for (String[] rule : RULES)
		{
			if (belongsToType(rule) && isInVersion(rule) && !rule[0].startsWith("Archive-Asset")
					&& (includeOptional || isRequired(rule)))
			{
				manifest.setAttributeValue(rule[0], "");
			}
		}
		manifest.setAttributeValue("Archive-Manifest-Version", version.toString());
		manifest.setAttributeValue("Package-Type", packageType.toString());
		return manifest;
	}

	private boolean isRequired(String[] rule)
	{
		return belongsToType(rule) && isInVersion(rule)
				&& (rule[3].indexOf('r') >= 0 || (signingType == SigningType.SIGNED && rule[3].indexOf('s') >= 0));
	}

	private boolean belongsToType(String[] rule)
	{
		return rule[2].equals("*") || rule[2].indexOf(TYPE_LETTERS.charAt(packageType.ordinal())) >= 0;
	}

	private boolean isInVersion(String[] rule)
	{
		return new Version(rule[1]).compareTo(version) <= 0;
	}

	private static String[] find(String attribute)
	{
		for (String[] rule : RULES)
		{
			if (rule[0].equals(attribute))
			{
				return rule;
			}
		}
		return null;
	}
}

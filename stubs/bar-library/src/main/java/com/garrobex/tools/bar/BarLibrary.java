// Stand-in for the outside BAR archive and manifest library: creates, reads and validates BARs and manifests.
package com.garrobex.tools.bar;

import com.garrobex.tools.bar.internal.manifest.LocalizedManifest;
import com.garrobex.tools.bar.internal.manifest.Manifest;
import com.garrobex.tools.bar.internal.validation.RuleSet;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class BarLibrary
{
	private static final IVersion[] SUPPORTED_VERSIONS = { new Version("1.0"), new Version("1.1"), new Version("1.5") };

	/** Localized manifest names, e.g. MANIFEST_de.bbr or MANIFEST_en_US.bbr. */
	private static final String LOCALIZED_MANIFEST = "MANIFEST_[a-z]{2}(_[A-Z]{2})?\\.bbr";

	public static IBar createEmptyBar()
	{
		return new Bar();
	}

	/** Adds the folder's files under META-INF and reads its MANIFEST.MF and localized manifests. */
	public static void addMetaDirectoryContentsToBar(File folder, IBar bar) throws IOException, ParseException
	{
		File[] files = folder.listFiles();
		if (files == null)
		{
			throw new FileNotFoundException("[ERROR] Directory '" + folder + "' does not exist.");
		}
		Arrays.sort(files);
		Bar target = (Bar) bar;
		for (File file : files)
		{
			target.metaFolder.addTree(file);
		}
		File manifestFile = new File(folder, "MANIFEST.MF");
		if (manifestFile.isFile())
		{
			target.manifest = (Manifest) createManifest(manifestFile);
			for (File file : files)
			{
				if (file.getName().matches(LOCALIZED_MANIFEST))
				{
					target.manifest.addLocalizedManifest(createLocalizedManifest(file));
				}
			}
		}
	}

	/** Adds the folder, with all its content, at the top of the BAR's assets. */
	public static void addDirectoryContentsToBar(File folder, IBar bar)
	{
		((Bar) bar).root.addTree(folder);
	}

	public static void addFileToBar(File file, IBar bar)
	{
		((Bar) bar).root.addTree(file);
	}

	public static boolean isSpecVersionSupported(IVersion version)
	{
		for (IVersion supported : SUPPORTED_VERSIONS)
		{
			if (supported.compareTo(version) == 0)
			{
				return true;
			}
		}
		return false;
	}

	public static IVersion getMaximumSpecVersionSupported()
	{
		return SUPPORTED_VERSIONS[SUPPORTED_VERSIONS.length - 1];
	}

	public static IRuleSet getRuleSet(IVersion version, PackageType packageType, SigningType signingType)
	{
		return new RuleSet(version, packageType, signingType);
	}

	/** @return a manifest with the rule set's attributes, empty but for the version and package type */
	public static IManifest generateManifestTemplate(IRuleSet ruleSet, boolean includeOptional)
	{
		return ((RuleSet) ruleSet).generateTemplate(includeOptional);
	}

	public static IManifest createManifest(File file) throws IOException, ParseException
	{
		Manifest manifest = new Manifest();
		manifest.parse(Files.readAllBytes(file.toPath()), file.getName());
		return manifest;
	}

	public static LocalizedManifest createLocalizedManifest(File file) throws IOException, ParseException
	{
		LocalizedManifest manifest = new LocalizedManifest();
		manifest.parse(Files.readAllBytes(file.toPath()), file.getName());
		return manifest;
	}

	public static IBar createBarFromArchive(File archive) throws IOException, ParseException
	{
		Bar bar = new Bar();
		ZipFile zip = new ZipFile(archive);
		try
		{
			for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();)
			{
				ZipEntry entry = entries.nextElement();
				String name = entry.getName();
				if (entry.isDirectory())
				{
					continue;
				}
				bar.addPath(name, archive, name);
				if (name.equals(Bar.MANIFEST_PATH))
				{
					bar.manifest = new Manifest();
					bar.manifest.parse(zip.getInputStream(entry).readAllBytes(), "MANIFEST.MF");
				}
			}
			for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();)
			{
				String name = entries.nextElement().getName();
				if (bar.manifest != null && name.startsWith("META-INF/") && name.substring(9).matches(LOCALIZED_MANIFEST))
				{
					LocalizedManifest localizedManifest = new LocalizedManifest();
					localizedManifest.parse(zip.getInputStream(zip.getEntry(name)).readAllBytes(), name.substring(9));
					bar.manifest.addLocalizedManifest(localizedManifest);
				}
			}
		}
		finally
		{
			zip.close();
		}
		return bar;
	}

	/** Reads a (manifest-only) BAR and adds the files of the map, entry path to host file. */
	public static IBar createBarFromArchive(File archive, Map<String, File> assets) throws IOException, ParseException
	{
		Bar bar = (Bar) createBarFromArchive(archive);
		for (Map.Entry<String, File> asset : assets.entrySet())
		{
			bar.addPath(asset.getKey(), asset.getValue(), null);
		}
		return bar;
	}
}

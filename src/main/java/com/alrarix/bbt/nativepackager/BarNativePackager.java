/*
 * Builds a BAR package from native binaries, with a command-line entry point and overrides of the
 * base packager's hooks for tool name, options, value provider and source handling.
 * parseSourceFiles treats the first source as the XML application descriptor. It removes the
 * descriptor from the source list and loads it into the value provider. For application packages
 * it adds the descriptor back under its bare file name. addProviderSourceFiles then indexes every
 * source placed under assets/ into an index file and adds that file to the package.
 */
package com.alrarix.bbt.nativepackager;

import com.garrobex.tools.bar.PackageType;
import com.alrarix.bbt.bar.BARPackager;
import com.alrarix.bbt.packager.AbstractPackager;
import com.alrarix.bbt.packager.BbtBarValueProvider;
import com.alrarix.bbt.packager.CommonOptions;
import com.alrarix.bbt.packager.Messages;
import com.alrarix.bbt.packager.Option;
import com.alrarix.bbt.packager.SourceFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

import org.xml.sax.SAXException;

public class BarNativePackager extends AbstractPackager{

	/**
	 * Host path of the application descriptor, set by parseSourceFiles from the first source
	 * entry.
	 */
	private String descriptor;
	
	@Override
	protected String getToolName() {
		return "blackberry-nativepackager"; //$NON-NLS-1$
	}

	@Override
	protected void initializeProvider() {
		setProvider(new NativeValueProvider());
	}

	public static void main(String[] args) {
		BarNativePackager bar = new BarNativePackager();
		bar.runPackager(args);
	}

	@Override
	protected void addProviderSourceFiles(BARPackager barPackager) {
		// Provider-defined sources are added only when exactly one source is registered, before
		// indexing, so those sources also appear in the assets index.
		if (barPackager.getSourcesSize() == 1) barPackager.addProviderSourceFiles();
		addAssetsIndex(barPackager);
	}
	
	/**
	 * Collects the target paths of all sources under assets/, writes them with the index generator
	 * and adds the result to the package at assets/.assets.index.
	 */
	private void addAssetsIndex(BARPackager packager) {
		Map<String, SourceFile> sources = packager.getSources();
		CascadesAssetsIndexGenerator gen = new CascadesAssetsIndexGenerator();
		File assetFileOnHost = null;
		String assetIndexTargetPath = CascadesAssetsIndexGenerator.ASSETS_FOLDER+gen.getAssetsFileName();
		Collection<String> all = new ArrayList<String>();
		for (String asset : sources.keySet()) {
			// Strips the prefix, so "assets/img/a.png" is listed as "img/a.png"; an existing index
			// file is skipped so the index never lists itself.
			if (!asset.startsWith(CascadesAssetsIndexGenerator.ASSETS_FOLDER)) continue;
			if (asset.endsWith(gen.getAssetsFileName())) continue;
			all.add(asset.substring(CascadesAssetsIndexGenerator.ASSETS_FOLDER.length()));
			// The host location comes from the first asset whose host file lies in a folder named
			// assets; later assets only add entries.
			if (assetFileOnHost != null) continue;
			SourceFile sourceFile = sources.get(asset);
			// For host /home/p/assets/img/a.png and target assets/img/a.png this walks up two
			// levels to /home/p/assets, so the index is written beside the host assets.
			File assetFolderOnHost = CascadesAssetsIndexGenerator.getHostAssetsFolder(sourceFile.getFile(), asset);
			if (assetFolderOnHost == null) continue;
			assetFileOnHost = new File(assetFolderOnHost, gen.getAssetsFileName());
		}
		// Fallback location: the index file name in the current directory; createNewFile returns
		// false when that file already exists, which sends control to a temp file that is deleted
		// on exit.
		if (all.size() > 0 && assetFileOnHost == null) {
			try {
				assetFileOnHost = new File(gen.getAssetsFileName()).getAbsoluteFile().getCanonicalFile();
			} catch (IOException e) {
			}
			try {
				if (assetFileOnHost!=null && !assetFileOnHost.createNewFile()) assetFileOnHost=null;
			} catch (IOException e) {
				assetFileOnHost = null;
			}
			if (assetFileOnHost==null) {
				try {
					assetFileOnHost = File.createTempFile("assetIndex", ".assets.index"); //$NON-NLS-1$ //$NON-NLS-2$
					assetFileOnHost.deleteOnExit();
				} catch (IOException e) {
					printWarning("Failed to create cascades index file in temp folder: "+e.getMessage()); //$NON-NLS-1$
					assetFileOnHost = null;
				}
			}
		}
		if (all.size() > 0 && assetFileOnHost != null){ 
			try {
				gen.generateIndexToFile(all, assetFileOnHost);
				packager.addSourceWithPath(assetFileOnHost, assetIndexTargetPath, null);
			} catch (IOException e) {
				printWarning("Failed to create cascades index file: "+e.getMessage()); //$NON-NLS-1$
				// After a write failure, the entry is dropped from the package when the file is
				// not present on the host.
				if (assetFileOnHost != null && !assetFileOnHost.exists())
					packager.removeElement(assetFileOnHost, assetIndexTargetPath);
			}
		}
	}
	
	@Override
	public void parseSourceFiles(ArrayList<String> sourceFiles,
			BARPackager barPackager) {
		// The base call fills barPackager first; the descriptor is then taken from its first
		// element.
		super.parseSourceFiles(sourceFiles, barPackager);
		if (sourceFiles.size() == 0)
			throw new IllegalArgumentException(Messages.getString("AbstractPackager.AppDescMissing")); //$NON-NLS-1$
		
		Map.Entry<String, SourceFile> descEntry = barPackager.getFirstElement();
		File descFile = descEntry.getValue().getFile();
		descriptor = descFile.getPath();
		// Locale.ENGLISH keeps the lowercase ".xml" check independent of the default locale, so
		// "APP.XML" also passes.
		if (!descriptor.toLowerCase(Locale.ENGLISH).endsWith(".xml")) { //$NON-NLS-1$
			throw new IllegalArgumentException(Messages.getString("BarNativePackager.ApplicationDescriptorIsExpected", descFile.getName())); //$NON-NLS-1$ 
		}
		// Removed so the descriptor is not packaged at its host-derived path; parse errors below
		// become IllegalArgumentException with the parser's message.
		barPackager.removeElement(descFile, descEntry.getKey());
		try {
			((BbtBarValueProvider)barPackager.getProvider()).setDescriptor(new File(descriptor));
		} catch (SAXException e) {
			throw new IllegalArgumentException(e.getLocalizedMessage());
		} catch (IOException e) {
			throw new IllegalArgumentException(e.getLocalizedMessage());
		}
		// Only application packages carry the descriptor, and they carry it at the package root
		// under its file name.
		if (getProvider().getPackageType() == PackageType.APPLICATION)
			barPackager.addSourceWithPath(descFile, descFile.getName(), null);
	}
	
	@Override
	protected void processSpecialOptions() {
		super.processSpecialOptions();
		// Copies architecture and platform version from the parsed options into inherited fields.
		arch = options.PLATFORM_ARCH.getValue();
		platformVersion = options.PLATFORM_VERSION.getValue();
	}

	@Override
	protected void printHelp() {
		printVersion();
		System.out.println("Application allows to create a BAR package from native binaries files and/or deploy the package to target platform"); //$NON-NLS-1$
		System.out.println("Usage:"); //$NON-NLS-1$
		System.out.println("  " + getToolName() + " [<commands>] [<options>] <bar-package> [<app-desc> <files>]"); //$NON-NLS-1$ //$NON-NLS-2$
		System.out.println("Where:"); //$NON-NLS-1$
		System.out.println("  <bar-package>           - a path for the output BAR file"); //$NON-NLS-1$
		System.out.println("  <app-desc>              - a path to the application descriptor file (bar-descriptor.xml)"); //$NON-NLS-1$
		System.out.println("  <files>                 - paths to files or directories to include in a package.\n"  //$NON-NLS-1$
	            + "  These paths can be absolute or relative to a current directory.\n" //$NON-NLS-1$
	            + "  The resulting location in the package would be a tail path of the file, unless overridden by -C or -e options:"); //$NON-NLS-1$
		options.printHelp(Option.OptionVisibity.PUBLIC);
		System.out.println("\nExamples:"); //$NON-NLS-1$
		System.out.println("Create a development BAR file with (mybinary,locale) assets:"); //$NON-NLS-1$
		System.out.println("   " + getToolName() + " -package out.bar -devMode bar-descriptor.xml mybinary -C /tmp /tmp/locale/"); //$NON-NLS-1$ //$NON-NLS-2$
		System.out.println();
		System.out.println("Create a signed BAR file for publishing with assets defined in xml:"); //$NON-NLS-1$
		System.out.println("   " + getToolName() + " -package out.bar -buildIdFile buildId.txt " + //$NON-NLS-1$ //$NON-NLS-2$ 
				"-sign -storepass 123456 bar-descriptor.xml"); //$NON-NLS-1$ 
	}

	@Override
	protected CommonOptions createOptions() {
		return new NativeOptions(this);
	}

	@Override
	protected void finalizeBARPackager(BARPackager packager) throws IOException {
		// Command-line arguments are set on the BAR stream before the base finalization runs.
		packager.getBARStream().setArguments(getArguments());
		super.finalizeBARPackager(packager);
	}
}

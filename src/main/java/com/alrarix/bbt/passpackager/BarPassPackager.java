/*
 * Command-line packager that builds a .bbpass pass package from a bbpass.json descriptor. It
 * installs a PassValueProvider and rejects any output name without the .bbpass extension. It then
 * gathers files and directories into the BARPackager and requires a file named bbpass.json among
 * them, which is loaded into the provider. Signing falls back to the "bbpass" alias, and
 * finalization attaches the command-line arguments to the output stream before the base class
 * finishes.
 */
package com.alrarix.bbt.passpackager;

import com.alrarix.bbt.bar.BARPackager;
import com.alrarix.bbt.packager.AbstractPackager;
import com.alrarix.bbt.packager.CommonOptions;
import com.alrarix.bbt.packager.SourceFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * Packager application that creates a .bbpass pass package from a bbpass.json file.
 *
 */
public class BarPassPackager extends AbstractPackager {

	@Override
	protected String getToolName() {
		return "blackberry-passpackager";
	}

	@Override
	protected void initializeProvider() {
		setProvider(new PassValueProvider());
	}

	@Override
	protected CommonOptions createOptions() {
		return new CommonOptions(getOutput()) {
			@Override
			public void addGeneralOptions() {
				super.addGeneralOptions();
			}
		};
	}

	@Override
	protected void callSigner() throws Exception {
		//without a given alias the pass signing alias is used
		if (alias == null) {
			alias = "bbpass";
		}
		super.callSigner();
	}

	public static void main(String[] args) {
		// When explicitPackager returns true, it has dealt with the arguments, so no packager
		// instance is created.
		if (explicitPackager(args)) {
			return;
		}
		// new instance of packager created
		new BarPassPackager().runPackager(args);
	}

	@Override
	protected void processSpecialOptions() {
		// English locale keeps lowercasing independent of the user's locale; a null output name
		// skips the check.
		if (barFile != null && !barFile.toLowerCase(Locale.ENGLISH).endsWith(".bbpass")) {
			throw new IllegalArgumentException("Output file must have .bbpass extension: " + barFile);
		}
	}

	@Override
	public void parseSourceFiles(ArrayList<String> sourceFiles, BARPackager barPackager) {
		for (int j = 0; j < sourceFiles.size(); j++) {
			String arg = sourceFiles.get(j);
			// Variables are substituted before the path is resolved, so a variable-based argument
			// names a real file.
			arg = barPackager.substituteVariables(arg);
			File apath = canonicPath(arg);
			if (apath.isDirectory()) {
				addSourceFromDir(apath, apath.getParentFile(), barPackager);
			} else {
				barPackager.addSourceWithPath(apath, apath.getName(), null);
			}
			// The list entry is overwritten with the resolved path, so callers see canonical paths
			// afterwards.
			sourceFiles.set(j, apath.getPath());
		}
		if (sourceFiles.size() == 0) {
			throw new IllegalArgumentException("Missing files to be packaged");
		}
		Map<String, SourceFile> sources = barPackager.getSources();
		File descFile = null;
		// Names are matched case-insensitively; if several sources are called bbpass.json, the
		// last one iterated wins.
		for (Map.Entry<String, SourceFile> entry : sources.entrySet()) {
			File f = entry.getValue().getFile();
			if (f.getName().equalsIgnoreCase("bbpass.json")) {
				descFile = f;
			}
		}
		if (descFile == null) {
			throw new IllegalArgumentException("Expected bbpass.json file");
		}
		try {
			PassValueProvider provider = (PassValueProvider) barPackager.getProvider();
			// The descriptor is cleared before the JSON is loaded, and parse or read failures
			// surface as IllegalArgumentException carrying only their message.
			provider.setDescriptor(null);
			provider.setJSonFile(descFile);
		} catch (SAXException e) {
			throw new IllegalArgumentException(e.getLocalizedMessage());
		} catch (IOException e) {
			throw new IllegalArgumentException(e.getLocalizedMessage());
		}
	}

	@Override
	protected void printHelp() {
		printVersion();
		System.out.println("Application allows to create a pass package from json file");
		System.out.println("Usage:");
		System.out.println("  " + getToolName() + " [<options>] <bbpass-package> <files>...");
		System.out.println("Where:");
		System.out
				.println("  <bbpass-package>           - a path for the output file");
		System.out
				.println("  <files>                 - paths to files or directories to include in a package.\n"
						+ "  These paths can be absolute or relative to a current directory.\n"
				);
		System.out.println("\nExamples:");
		System.out.println("Create a development pass file");
		System.out.println("   " + getToolName() + " out.bbpass bbpass.json");
		System.out.println();
		System.out.println("Create a signed file for publishing (all files are in mydir/ directory):");
		System.out.println("   " + getToolName()
				+ " -package out.bbpass "
				+ "-signDev -storepass 123456 mydir/");
	}

	@Override
	protected void finalizeBARPackager(BARPackager barPackager) throws IOException {
		// Arguments are stored on the stream before the base finalization runs.
		barPackager.getBARStream().setArguments(getArguments());
		super.finalizeBARPackager(barPackager);
	}
}

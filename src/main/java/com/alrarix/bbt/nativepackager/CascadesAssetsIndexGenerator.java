/*
 * Produces an assets index in a plain-text format: a format version line, a file count line, then
 * one relative path per line. Paths come either from a breadth-first walk of a directory
 * (createIndexFile(File, File) and main) or from a collection the caller supplies. Output goes to
 * a file, to standard output when the file is named "-", to a string, or to a temp file deleted on
 * exit. getHostAssetsFolder finds the host folder named assets that corresponds to a packaged
 * target path.
 */
package com.alrarix.bbt.nativepackager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class CascadesAssetsIndexGenerator {
	/**
	 * Process exit codes used by main.
	 */
	private final static int EXIT_FAILURE = 1;
	private final static int EXIT_SUCCESS = 0;

	/* The assets index format version */
	private static final int formatVersion = 1;

	/* The default index filename */
	private static final String defaultIndexName = ".assets.index";

	/**
	 * Prefix of package target paths that count as assets.
	 */
	static final String ASSETS_FOLDER = "assets/"; //$NON-NLS-1$
	
	public String getAssetsFileName() {
		return defaultIndexName;
	}
	
	public void createIndexFile(File root, File outputFile)
			throws FileNotFoundException {
		/* List the files and generate the index */
		List<String> allFiles = listFiles(root);
		generateIndexToFile(allFiles, outputFile);
	}

	/** Walk through the directory structure and return all files. */
	private List<String> listFiles(File rootDir) throws FileNotFoundException {
		// Breadth-first traversal: directories are queued and files collected in discovery order.
		List<String> allFiles = new ArrayList<String>();
		Queue<File> dirs = new LinkedList<File>();

		// A missing root fails at once instead of producing an empty index.
		if (!rootDir.exists()) {
			throw new FileNotFoundException(rootDir.toString());
		}

		String rootPath = rootDir.getAbsolutePath();

		dirs.add(rootDir);
		while (!dirs.isEmpty()) {
			File dir = dirs.poll();
			// The dot filter applies to directories too, so hidden directories are never
			// traversed.
			File[] files = dir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					/* Skip hidden files and directories */
					return !name.startsWith(".");
				}
			});

			/* If permission is denied we may get a null listing; ignore it */
			if (files == null) {
				continue;
			}
			for (File f : files) {
				if (f.isDirectory()) {
					dirs.add(f);
				} else if (f.isFile()) {
					// Removes the root path and its separator, so root /a/assets and file
					// /a/assets/img/x.png give "img/x.png", with the platform's separator.
					String relativePath = f.getAbsolutePath().substring(
							rootPath.length() + 1);
					allFiles.add(relativePath);
				}
			}
		}
		return allFiles;
	}

	/**
	 * Generate the assets index file.
	 */
	public void generateIndexToFile(Collection<String> allFiles, File outputFile)
			throws FileNotFoundException {
		PrintStream out = null;
		try {
			// The name "-" selects standard output instead of creating a file.
			if (outputFile.getName().equals("-")) {
				out = System.out;
			} else {
				out = new PrintStream(new FileOutputStream(outputFile));
			}
			generateIndexData(allFiles, out);
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	public void generateIndexToConsole(Collection<String> allFiles) {
		generateIndexData(allFiles, System.out);
	}

	public String generateIndexToString(Collection<String> allFiles) {
		ByteArrayOutputStream arr = new ByteArrayOutputStream();
		PrintStream out = new PrintStream(arr);
		generateIndexData(allFiles, out);
		// Closing flushes the PrintStream before the bytes are read; toString decodes with the
		// default charset.
		out.close();
		return arr.toString();
	}

	/**
	 * Generate the assets index data.
	 */
	public void generateIndexData(Collection<String> allFiles, PrintStream out) {
		/* Write the assets index format version and file count*/
		out.println(formatVersion);
		// The count precedes the entries; for ["img/a.png", "b.txt"] the output is 1, 2,
		// img/a.png, b.txt on separate lines.
		out.println(allFiles.size());

		/* Write each file entry */
		for (String f : allFiles) {
			out.println(f);
		}
	}

	public File createIndexFile(Collection<String> set) throws IOException {
		// Temp file is removed when the JVM exits, so callers must use it before then.
		File file = File.createTempFile("cascades", ".index"); //$NON-NLS-1$ //$NON-NLS-2$
		file.deleteOnExit();
		generateIndexToFile(set, file);
		return file;
	}

	private static void printUsage() {
		System.out.println("Index Generator Version 1.0");
		System.out.println("Copyright (C) 2012-2013 Example Software Ltd");
		System.out.println("Usage: IndexGenerator <assets_dir> [output_file]");
		System.out.println("");
		System.out
				.println("The tool generates an index file by listing all files recursively from the ");
		System.out
				.println("specified assets_dir. It ignores hidden files and directories (ones that begin ");
		System.out
				.println("with '.'). The output_file option defaults to \""
						+ defaultIndexName + "\".");
	}

	/** Create an assets index from the command line */
	public static void main(String[] args) throws FileNotFoundException {
		// Accepts an assets directory and an optional output file; any other argument count prints
		// usage and exits with failure.
		if (args.length < 1 || args.length > 2) {
			printUsage();
			System.exit(EXIT_FAILURE);
		}
		String root = args[0];
		if (root.equals("--help")) {
			printUsage();
			System.exit(EXIT_SUCCESS);
		}
		File rootFile = new File(root);

		CascadesAssetsIndexGenerator gen = new CascadesAssetsIndexGenerator();
		try {
			if (args.length < 2) {
				// With no output argument the index is printed to standard output through the "-"
				// name.
				gen.createIndexFile(rootFile, new File("-")); //$NON-NLS-1$
			} else {
				gen.createIndexFile(rootFile, new File(args[1]));
			}
		} catch (IOException e) {
			System.err.println("Error: Cannot open/write file " + e);
			System.exit(EXIT_FAILURE);
		} catch (Exception e) {
			System.err.println("Error: " + e);
			System.exit(EXIT_FAILURE);
		}
	}

	/** Walks up from the host file as many levels as the target path is deep. */
	public static File getHostAssetsFolder(File hostFile, String targetPath) {
		File parent = hostFile;
		// For targetPath assets/img/a.png, the loop runs twice, once per directory level of the
		// target, raising hostFile by the same two levels.
		File targetFile = new File(targetPath).getParentFile();
		while(targetFile != null && parent != null) {
			targetFile = targetFile.getParentFile();
			parent = parent.getParentFile();
		}
		// Anything other than an existing directory literally named assets yields null, which
		// callers treat as no host location.
		return parent != null && parent.isDirectory() && parent.getName().equals("assets") ? parent : null;  //$NON-NLS-1$
	}
	
}

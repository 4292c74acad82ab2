package com.alrarix.bbt.deploy.sync;

import com.garrobex.tools.bar.IBar;
import com.garrobex.tools.bar.IManifest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Makes a mini BAR: the BAR's manifest without its asset sections, so that
 * installing it registers the application quickly and a file sync then sends
 * the application's files.
 */
public class MiniBARGenerator {

	private final IBar bar;

	public MiniBARGenerator(IBar bar) {
		this.bar = bar;
	}

	/**
	 * @return a temporary mini BAR file, or null if the BAR has no manifest
	 */
	public File generate() throws IOException {
		IManifest manifest = bar.getManifest();
		if (manifest == null) {
			return null;
		}
		StringBuilder text = new StringBuilder();
		// Sections are separated by a blank line. Asset sections start with "Archive-Asset-" and
		// are dropped.
		for (String section : manifest.toCompliantString().split("\n\n")) { //$NON-NLS-1$
			if (!section.startsWith("Archive-Asset-")) { //$NON-NLS-1$
				// split removes the blank line between sections, so two newlines are put back. The
				// last section still ends in "\n" and needs only one more.
				text.append(section).append(section.endsWith("\n") ? "\n" : "\n\n"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		File miniBar = File.createTempFile("minibar", ".bar"); //$NON-NLS-1$ //$NON-NLS-2$
		// The file is removed when the JVM exits unless the caller deletes it earlier.
		miniBar.deleteOnExit();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(miniBar));
		try {
			zip.putNextEntry(new ZipEntry(SyncService.MANIFEST_PATH));
			zip.write(text.toString().getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		} finally {
			// The zip is closed even when writing fails, so the file handle is not left open.
			zip.close();
		}
		return miniBar;
	}
}

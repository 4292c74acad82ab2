package com.alrarix.bbt.deploy.sync;

import com.alrarix.bbt.deploy.Deploy;
import com.alrarix.bbt.deploy.DevicePerimeter;
import com.alrarix.bbt.qconn.QConnSocket;
import com.alrarix.bbt.qconn.TargetFileInputStream;
import com.alrarix.bbt.qconn.TargetServiceFile;
import com.garrobex.tools.bar.BarLibrary;
import com.garrobex.tools.bar.IAttribute;
import com.garrobex.tools.bar.IBar;
import com.garrobex.tools.bar.IManifest;
import com.garrobex.tools.bar.ISection;
import com.garrobex.tools.bar.ParseException;
import com.garrobex.tools.bar.SigningType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Brings an installed application's files on the device up to date with a
 * BAR over qconn: the files whose manifest digest differs from the one in the
 * device's manifest are sent, the files the BAR no longer has are removed, and
 * the manifest is written last, so that a sync cut short is redone in full.
 */
public class SyncService {

	static final String MANIFEST_PATH = "META-INF/MANIFEST.MF"; //$NON-NLS-1$

	private final IBar bar;
	private final QConnSocket qconn;
	private DevicePerimeter devicePerimeter;

	public SyncService(IBar bar, QConnSocket qconn) {
		this.bar = bar;
		this.qconn = qconn;
	}

	public void setDevicePerimeter(DevicePerimeter devicePerimeter) {
		this.devicePerimeter = devicePerimeter;
	}

	/**
	 * @return true once the application's folder on the device holds the
	 *         BAR's files, false if the application is not installed there
	 */
	public boolean run(ConsoleProgressMonitor monitor) throws IOException, ParseException {
		IManifest manifest = bar.getManifest();
		String appPath = Deploy.calculateAppBaseDevicePath(manifest, devicePerimeter);
		TargetServiceFile fileService = new TargetServiceFile(qconn);
		File localBar = File.createTempFile("sync", ".bar"); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			try {
				// The top four bits of the mode hold the file type, and 0x4000 is a directory. A
				// path that is missing or is not a folder counts as not installed.
				if ((fileService.stat(appPath).mode & 0xF000) != 0x4000) {
					return false;
				}
			} catch (IOException e) {
				return false;
			}
			// With no manifest on the device the map is empty, so every file is sent and nothing
			// is removed.
			Map<String, String> deviceDigests = getDigests(readManifest(fileService, appPath + MANIFEST_PATH));
			Map<String, String> digests = getDigests(manifest);

			// the BAR's files as they are packaged
			bar.writeBarFile(localBar, false, false,
					BarLibrary.getRuleSet(manifest.getVersion(), manifest.getPackageType(), SigningType.UNSIGNED));
			ZipFile zip = new ZipFile(localBar);
			try {
				List<ZipEntry> toSend = new ArrayList<ZipEntry>();
				// The list starts with every file the device manifest names. Each entry in the BAR
				// is removed from it, and the files left over are deleted.
				Set<String> toRemove = new HashSet<String>(deviceDigests.keySet());
				for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
					ZipEntry entry = entries.nextElement();
					String name = entry.getName();
					toRemove.remove(name);
					String digest = digests.get(name);
					// A file with no digest in the BAR's manifest is always sent. The manifest is
					// held back so it can be sent last.
					if (!name.equals(MANIFEST_PATH) && (digest == null || !digest.equals(deviceDigests.get(name)))) {
						toSend.add(entry);
					}
				}
				// The manifest is never deleted; it is overwritten at the end instead.
				toRemove.remove(MANIFEST_PATH);

				monitor.beginTask("Sync: sending " + toSend.size() + " file(s), removing " + toRemove.size() //$NON-NLS-1$ //$NON-NLS-2$
						+ " file(s) in " + appPath); //$NON-NLS-1$
				// This holds the folders already created in this run, so mkdir runs once per
				// folder.
				Set<String> folders = new HashSet<String>();
				for (ZipEntry entry : toSend) {
					monitor.subTask("Sending " + entry.getName()); //$NON-NLS-1$
					send(fileService, zip, entry, appPath, folders);
				}
				for (String name : toRemove) {
					monitor.subTask("Removing " + name); //$NON-NLS-1$
					fileService.delete(appPath + name);
				}
				monitor.subTask("Sending " + MANIFEST_PATH); //$NON-NLS-1$
				// Sending the manifest last means a sync that is cut short leaves the old digests
				// on the device, so the next run sends again whatever did not arrive.
				send(fileService, zip, zip.getEntry(MANIFEST_PATH), appPath, folders);
			} finally {
				zip.close();
			}
			return true;
		} finally {
			// Runs on every return, including false, so the temporary BAR never outlives the call.
			localBar.delete();
			fileService.dispose();
		}
	}

	private static void send(TargetServiceFile fileService, ZipFile zip, ZipEntry entry, String appPath,
			Set<String> folders) throws IOException {
		String path = appPath + entry.getName();
		// appPath ends in '/', so a '/' is always found.
		String folder = path.substring(0, path.lastIndexOf('/'));
		if (folders.add(folder)) {
			fileService.mkdir(folder);
		}
		TargetServiceFile.TargetFileDescriptor fd = fileService.open(path, TargetServiceFile.MODE_WRITE);
		InputStream in = zip.getInputStream(entry);
		try {
			byte[] buffer = new byte[0x10000];
			int bytesRead;
			while ((bytesRead = in.read(buffer)) > 0) {
				fd.write(buffer, 0, bytesRead);
			}
		} finally {
			in.close();
			fd.close();
		}
	}

	/** @return the device's manifest, or null if it has none */
	private static IManifest readManifest(TargetServiceFile fileService, String path)
			throws IOException, ParseException {
		TargetFileInputStream in;
		try {
			in = new TargetFileInputStream(fileService.open(path, TargetServiceFile.MODE_READ));
		} catch (IOException e) {
			return null;
		}
		File file = File.createTempFile("MANIFEST", ".MF"); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			try {
				// The bytes are copied to a temporary file because createManifest reads from a
				// File.
				Files.write(file.toPath(), in.readAllBytes());
			} finally {
				in.close();
			}
			return BarLibrary.createManifest(file);
		} finally {
			file.delete();
		}
	}

	/** @return the SHA-512 digest (or null) of each asset the manifest names */
	private static Map<String, String> getDigests(IManifest manifest) {
		Map<String, String> digests = new HashMap<String, String>();
		if (manifest != null) {
			for (ISection section : manifest.getSections("Archive-Asset")) { //$NON-NLS-1$
				IAttribute name = section.getAttribute("Archive-Asset-Name"); //$NON-NLS-1$
				IAttribute digest = section.getAttribute("Archive-Asset-SHA-512-Digest"); //$NON-NLS-1$
				if (name != null) {
					// A null digest never matches the device's, so that file is always sent.
					digests.put(name.getValue(), digest == null ? null : digest.getValue());
				}
			}
		}
		return digests;
	}
}

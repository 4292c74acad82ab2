package com.alrarix.bbt.deploy.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alrarix.bbt.deploy.Deploy;
import com.alrarix.bbt.deploy.DevicePerimeter;
import com.alrarix.bbt.qconn.QConnDescriptor;
import com.alrarix.bbt.qconn.QConnSocket;
import com.alrarix.bbt.qconn.TargetFileInputStream;
import com.alrarix.bbt.qconn.TargetServiceFile;
import com.garrobex.tools.bar.BarLibrary;
import com.garrobex.tools.bar.IBar;
import com.garrobex.tools.bar.IManifest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.zip.ZipFile;

import com.alrarix.bbt.nativepackager.BarNativePackager;

import net.rim.tools.bar.BarPackager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Deploy -installApp of development-mode BARs against the device stand-in with its qconn file service. */
public class DeploySyncTest {
	/**
	 * The app's folder on the device is named Package-Name, a dot, then Package-Id.
	 */
	private static final String APP = "apps/com.example.sync.testSync01/";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Progress output from direct SyncService runs is discarded.
	 */
	private static final ConsoleProgressMonitor QUIET = new ConsoleProgressMonitor(
			new PrintStream(new ByteArrayOutputStream()), false);

	private int port;
	private File bar;

	@Before
	public void makeBar() throws IOException {
		// Sync is used only for development-mode bars, so the manifest sets
		// Application-Development-Mode true. Blank lines separate the manifest's sections.
		write("META-INF/MANIFEST.MF", "Archive-Manifest-Version: 1.5\nArchive-Created-By: test\n\n"
				+ "Package-Type: application\nPackage-Author: Me\nPackage-Name: com.example.sync\n"
				+ "Package-Id: testSync01\nPackage-Version: 1.0.0.1\n\nApplication-Name: Sync\nApplication-Id: sync\n"
				+ "Application-Version: 1.0.0.1\nApplication-Development-Mode: true\n\n"
				+ "Entry-Point: Name=Sync\nEntry-Point-Type: Qnx/Elf\n");
		write("app/native/a.txt", "one");
		write("app/native/b.txt", "two");
		bar = pack();
	}

	private void startDevice(boolean qconn) throws Exception {
		// the device stand-in is built beside the tools, not into them
		Class<?> device = Class.forName("device.Device");
		// The start arguments leave out "-noqconn". The qconn service runs only when startQConn is
		// called, which lets a test check the fallback without it.
		port = (Integer) device.getMethod("start", String[].class).invoke(null, (Object) new String[] { "0", "pw" });
		if (qconn) {
			device.getMethod("startQConn").invoke(null);
		}
	}

	/**
	 * tmp is a per-test rule and the device stops after each test, so every test starts with a
	 * fresh device and a fresh bar.
	 */
	@After
	public void stopDevice() throws Exception {
		Class.forName("device.Device").getMethod("stop").invoke(null);
	}

	private File write(String path, String text) throws IOException {
		File file = new File(tmp.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private File pack() {
		// pack always writes the same app.bar, so calling it after an edit updates the file that
		// bar already points to.
		File out = new File(tmp.getRoot(), "app.bar");
		assertEquals(0, BarPackager.mainNoExit(new String[] { "-package", new File(tmp.getRoot(), "META-INF").getPath(),
				out.getPath(), new File(tmp.getRoot(), "app/native").getPath() }));
		return out;
	}

	private String deploy(String... args) throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Deploy prints to System.out here, so it is swapped for a buffer and restored in finally
		// even if run throws.
		System.setOut(new PrintStream(bytes, true, "UTF-8"));
		try {
			String[] all = new String[args.length + 4];
			System.arraycopy(new String[] { "-device", "127.0.0.1:" + port, "-password", "pw" }, 0, all, 0, 4);
			System.arraycopy(args, 0, all, 4, args.length);
			new Deploy().run(all);
		} finally {
			System.setOut(stdout);
		}
		return bytes.toString("UTF-8");
	}

	/** @return the device file's text, or null if it has none */
	private static String onDevice(String path) throws IOException {
		QConnSocket qconn = new QConnSocket(new QConnDescriptor("device", "127.0.0.1", -1, false));
		try {
			TargetServiceFile files = new TargetServiceFile(qconn);
			TargetFileInputStream in;
			try {
				in = new TargetFileInputStream(files.open('/' + path, TargetServiceFile.MODE_READ));
			} catch (IOException e) {
				return null;
			}
			try {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			} finally {
				in.close();
			}
		} finally {
			qconn.close();
		}
	}

	@Test
	public void installTwiceSyncsTheSecondTime() throws Exception {
		startDevice(true);
		String first = deploy("-installApp", bar.getPath());
		assertTrue(first, first.contains("Obtained qconn connection"));
		assertTrue(first, first.contains("File sync complete"));
		assertEquals("two", onDevice(APP + "native/b.txt"));
		String second = deploy("-installApp", bar.getPath());
		// Nothing changed, so sync sends nothing and no full INSTALL request is made.
		assertTrue(second, second.contains("Sync: sending 0 file(s), removing 0 file(s)"));
		assertTrue(second, second.contains("File sync complete"));
		assertFalse(second, second.contains("Sending request: INSTALL"));
	}

	@Test
	public void changedAssetIsTheOnlyOneSent() throws Exception {
		startDevice(true);
		deploy("-installApp", bar.getPath());
		write("app/native/a.txt", "changed");
		pack();
		String out = deploy("-installApp", bar.getPath());
		assertTrue(out, out.contains("Sync: sending 1 file(s), removing 0 file(s)"));
		assertEquals("changed", onDevice(APP + "native/a.txt"));
	}

	@Test
	public void removedAssetIsRemoved() throws Exception {
		startDevice(true);
		deploy("-installApp", bar.getPath());
		new File(tmp.getRoot(), "app/native/b.txt").delete();
		pack();
		String out = deploy("-installApp", bar.getPath());
		assertTrue(out, out.contains("Sync: sending 0 file(s), removing 1 file(s)"));
		assertEquals(null, onDevice(APP + "native/b.txt"));
		// The device manifest is rewritten without the removed asset.
		assertFalse(onDevice(APP + "META-INF/MANIFEST.MF").contains("native/b.txt"));
	}

	@Test
	public void noSyncInstallsTheFullBar() throws Exception {
		startDevice(true);
		deploy("-installApp", bar.getPath());
		String out = deploy("-installApp", "-noSync", bar.getPath());
		// With -noSync, qconn is never used, even while the service is running.
		assertFalse(out, out.contains("qconn"));
		assertTrue(out, out.contains("Installed 3 files"));
		out = deploy("-installApp", "-launchApp", "-noSync", bar.getPath());
		assertFalse(out, out.contains("qconn"));
		assertTrue(out, out.contains("Installed 3 files") && out.contains("Launched com.example.sync.testSync01"));
	}

	@Test
	public void withoutQConnSyncIsDisabled() throws Exception {
		startDevice(false);
		String out = deploy("-installApp", bar.getPath());
		// Without qconn, the install falls back to sending the full bar.
		assertTrue(out, out.contains("Failed to obtain QConn connection, sync disabled"));
		assertTrue(out, out.contains("Installed 3 files"));
	}

	@Test
	public void installAndLaunchSyncsThenLaunches() throws Exception {
		startDevice(true);
		deploy("-installApp", bar.getPath());
		String out = deploy("-installApp", "-launchApp", bar.getPath());
		assertTrue(out, out.contains("File sync complete"));
		assertTrue(out, out.contains("Launched com.example.sync.testSync01"));
	}

	/** A manifest-only BAR from -packageManifest and the host files from -targetFileMap. */
	@Test
	public void mapInstallSyncsTheHostFiles() throws Exception {
		startDevice(true);
		File descriptor = write("map/bar-descriptor.xml", "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"no\"?>\n"
				+ "<qnx xmlns=\"http://www.qnx.com/schemas/application/1.0\"><id>com.example.map</id><name>Map</name>"
				+ "<versionNumber>1.0.0</versionNumber><author>Me</author>"
				+ "<asset path=\"app\" entry=\"true\" type=\"Qnx/Elf\">app</asset><asset path=\"assets\">assets</asset></qnx>");
		write("map/app", "app");
		write("map/assets/a.txt", "host file");
		File manifestBar = new File(tmp.getRoot(), "map.bar");
		// The first call writes the manifest-only bar. The second prints the target file map to
		// stdout, which is captured as map.txt.
		BarNativePackager.main(new String[] { "-devMode", "-packageManifest", manifestBar.getPath(), descriptor.getPath() });
		PrintStream stdout = System.out;
		ByteArrayOutputStream map = new ByteArrayOutputStream();
		System.setOut(new PrintStream(map, true, "UTF-8"));
		try {
			BarNativePackager.main(new String[] { "-devMode", "-targetFileMap", manifestBar.getPath(), descriptor.getPath() });
		} finally {
			System.setOut(stdout);
		}
		File mapFile = write("map.txt", map.toString("UTF-8"));
		String first = deploy("-installApp", "-map", mapFile.getPath(), manifestBar.getPath());
		assertTrue(first, first.contains("File sync complete"));
		String second = deploy("-installApp", "-map", mapFile.getPath(), manifestBar.getPath());
		assertTrue(second, second.contains("Sync: sending 0 file(s)"));
		// The device folder uses the generated Package-Id with '-' turned into '.'.
		String app = "apps/com.example.map." + BarLibrary.createBarFromArchive(manifestBar).getManifest()
				.getAttributeValue("Package-Id").replace('-', '.') + "/";
		assertEquals("host file", onDevice(app + "native/assets/a.txt"));
	}

	/** A sync cut short leaves the device's old manifest, so the next sync sends the file again. */
	@Test
	public void manifestIsWrittenLast() throws Exception {
		startDevice(true);
		deploy("-installApp", bar.getPath());
		String manifest = onDevice(APP + "META-INF/MANIFEST.MF");
		write("app/native/a.txt", "changed");
		write("app/native/c/d.txt", "new");
		pack();
		IBar newBar = BarLibrary.createBarFromArchive(bar);
		QConnSocket qconn = new QConnSocket(new QConnDescriptor("device", "127.0.0.1", -1, false));
		try {
			// a folder where the new file must go makes its sending fail
			TargetServiceFile files = new TargetServiceFile(qconn);
			// A folder at the path the new file needs makes sending that file fail partway through
			// the sync.
			files.mkdir('/' + APP + "native/c/d.txt");
			files.dispose();
			SyncService sync = new SyncService(newBar, qconn);
			sync.setDevicePerimeter(DevicePerimeter.PERSONAL);
			try {
				sync.run(QUIET);
				fail("sending into a folder succeeded");
			} catch (IOException e) {
				// expected
			}
			// Because the manifest is written last, a failed sync leaves the old manifest in
			// place.
			assertEquals(manifest, onDevice(APP + "META-INF/MANIFEST.MF"));
			files = new TargetServiceFile(qconn);
			files.delete('/' + APP + "native/c/d.txt");
			files.dispose();
			// With the folder removed, a second run succeeds and sends the changed file and the
			// new one.
			assertTrue(sync.run(QUIET));
		} finally {
			qconn.close();
		}
		assertEquals("changed", onDevice(APP + "native/a.txt"));
		assertEquals("new", onDevice(APP + "native/c/d.txt"));
		assertTrue(onDevice(APP + "META-INF/MANIFEST.MF").contains("native/c/d.txt"));
	}

	@Test
	public void syncNeedsTheInstalledApp() throws Exception {
		startDevice(true);
		QConnSocket qconn = new QConnSocket(new QConnDescriptor("device", "127.0.0.1", -1, false));
		try {
			SyncService sync = new SyncService(BarLibrary.createBarFromArchive(bar), qconn);
			sync.setDevicePerimeter(DevicePerimeter.PERSONAL);
			// With no installed app, run returns false and writes nothing to the device.
			assertFalse(sync.run(QUIET));
		} finally {
			qconn.close();
		}
		assertEquals(null, onDevice(APP + "META-INF/MANIFEST.MF"));
	}

	/** The mini BAR: the manifest alone, same identity, no asset sections. */
	@Test
	public void miniBarHoldsTheManifestWithoutAssets() throws Exception {
		File miniBar = new MiniBARGenerator(BarLibrary.createBarFromArchive(bar)).generate();
		assertNotNull(miniBar);
		ZipFile zip = new ZipFile(miniBar);
		try {
			assertEquals(Collections.singletonList("META-INF/MANIFEST.MF"), Collections.list(zip.entries()).stream()
					.map(e -> e.getName()).collect(java.util.stream.Collectors.toList()));
		} finally {
			zip.close();
		}
		IManifest manifest = BarLibrary.createBarFromArchive(miniBar).getManifest();
		assertEquals("testSync01", manifest.getAttributeValue("Package-Id"));
		assertEquals("com.example.sync", manifest.getAttributeValue("Package-Name"));
		assertTrue(manifest.getSections("Archive-Asset").isEmpty());
		miniBar.delete();
	}
}

package net.rim.tools.bar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each test runs BarPackager through mainNoExit and checks its status: 0 when the command
 * succeeds, -1 when verification fails.
 */
public class BarPackagerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A 1.1 application manifest as the packagers write it, with an Entry-Point long enough to need a continuation line. */
	private static String manifest()
	{
		// "Entry-Point: " is 13 characters, plus 300 of "a" and " app", which makes 317. Splitting
		// at 288 leaves 29 characters for a continuation line that starts with one space.
		String entryPoint = "Entry-Point: " + String.join("", Collections.nCopies(300, "a")) + " app";
		// Version 1.1 makes attributes that need 1.5 fail verification. Blank lines separate the
		// header, package, application and entry-point sections.
		return "Archive-Manifest-Version: 1.1\nArchive-Created-By: BlackBerry Elf BAR Packager 1.9\n\n"
				+ "Package-Type: application\nPackage-Author: Me\nPackage-Author-Id: testAuthor\nPackage-Name: com.example.app\n"
				+ "Package-Id: testRel_example_app1234abcd\nPackage-Version: 1.0.0.1\n\n"
				+ "Application-Name: App\nApplication-Id: testRel_example_app1234abcd\nApplication-Version: 1.0.0.1\n"
				+ "Application-Development-Mode: true\n\n"
				+ "Entry-Point-Name: App\n" + entryPoint.substring(0, 288) + "\n " + entryPoint.substring(288) + "\n"
				+ "Entry-Point-Type: Qnx/Elf\n";
	}

	private File write(String path, String text) throws IOException
	{
		File file = new File(tmp.getRoot(), path);
		// Paths such as META-INF/ and assets/img/ need their folders created first.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	public void generateManifest() throws IOException
	{
		File file = new File(tmp.getRoot(), "MANIFEST.MF");
		assertEquals(0, BarPackager.mainNoExit(new String[] { "-generatemanifest", file.getPath(), "-version=1.0", "-packagetype=system-data" }));
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.startsWith("Archive-Manifest-Version: 1.0\nArchive-Created-By: BAR Packager 1.9\n\nPackage-Type: system-data\n"));
		assertTrue(text, text.contains("\nSystem-Data-Type: \n"));
		assertFalse(text, text.contains("Application-Name"));
	}

	@Test
	public void generateManifestWithoutFileName() throws Exception
	{
		// Without a file name the manifest goes into the working directory. Only a child JVM can
		// be given the temporary folder as its working directory.
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), BarPackager.class.getName(), "-generatemanifest", "-version=1.0");
		assertEquals(0, pb.directory(tmp.getRoot()).inheritIO().start().waitFor());
		String text = new String(Files.readAllBytes(new File(tmp.getRoot(), "MANIFEST.MF").toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.startsWith("Archive-Manifest-Version: 1.0\n"));
	}

	@Test
	public void verifyManifestFolder() throws IOException
	{
		File metaInf = write("META-INF/MANIFEST.MF", manifest()).getParentFile();
		write("META-INF/MANIFEST_de.bbr", "Application-Name: Anwendung\n\nEntry-Point-Localization: App\nEntry-Point-Name: Anwendung\n");
		assertEquals(0, BarPackager.mainNoExit(new String[] { "-verifymanifest", metaInf.getPath() }));
	}

	@Test
	public void packageBar() throws Exception
	{
		File metaInf = write("META-INF/MANIFEST.MF", manifest()).getParentFile();
		// This is the assets folder. With -folder=res its content is packed under res/, so
		// img/icon.png becomes res/img/icon.png.
		File assets = write("assets/img/icon.png", "png").getParentFile().getParentFile();
		File app = write("app", "elf");
		File bar = new File(tmp.getRoot(), "out.bar");
		assertEquals(0, BarPackager.mainNoExit(new String[] { "-package", metaInf.getPath(), "-folder=res", assets.getPath(),
				"-nocompression", bar.getPath(), app.getPath() }));

		ZipFile zip = new ZipFile(bar);
		List<String> names = new ArrayList<String>();
		for (ZipEntry entry : Collections.list(zip.entries()))
		{
			names.add(entry.getName());
			assertEquals(ZipEntry.STORED, entry.getMethod());
		}
		// Entries come in order: the manifest, then the folder, then the file, as given on the
		// command line.
		assertEquals("[META-INF/MANIFEST.MF, res/img/icon.png, app]", names.toString());
		String text = new String(zip.getInputStream(zip.getEntry("META-INF/MANIFEST.MF")).readAllBytes(), StandardCharsets.UTF_8);
		zip.close();
		// Packaging replaces the input's Archive-Created-By value.
		assertTrue(text, text.contains("Archive-Created-By: BlackBerry BAR Packager v1.9\n"));
		// The digest is Base64 of SHA-512 over the asset's bytes, in an asset section after a
		// blank line.
		String digest = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-512").digest("png".getBytes()));
		assertTrue(text, text.contains("\n\nArchive-Asset-Name: res/img/icon.png\nArchive-Asset-SHA-512-Digest: " + digest + "\n"));
	}

	/** Runs -verifymanifest on the manifest text and returns what it printed to stderr, failing if it passed. */
	private String verifyFails(String text, String... options) throws IOException
	{
		List<String> args = new ArrayList<String>();
		args.add("-verifymanifest");
		// Each call overwrites bad/MANIFEST.MF.
		args.add(write("bad/MANIFEST.MF", text).getPath());
		Collections.addAll(args, options);
		// System.err is restored in finally, so a failed assertion does not leave later output
		// going into the buffer.
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out, true));
		try
		{
			assertEquals(-1, BarPackager.mainNoExit(args.toArray(new String[0])));
		}
		finally
		{
			System.setErr(err);
		}
		return out.toString();
	}

	@Test
	public void ruleViolationsAreErrors() throws IOException
	{
		String missing = verifyFails(manifest().replace("Package-Name: com.example.app\n", ""));
		assertTrue(missing, missing.contains("[ERROR] MANIFEST.MF: Missing required attribute 'Package-Name'."));

		String newer = verifyFails(manifest() + "Entry-Point-Key: e1\n");
		assertTrue(newer, newer.contains("[ERROR] MANIFEST.MF: Attribute 'Entry-Point-Key' requires Archive-Manifest-Version 1.5"));

		// replace changes both Package-Id and Application-Id, which share this ending. Only the
		// Package-Id message is checked.
		String continued = verifyFails(manifest().replace("1234abcd\n", "\n 1234abcd\n"));
		assertTrue(continued, continued.contains("[ERROR] MANIFEST.MF: Illegal continuation line for attribute 'Package-Id'."));

		// Signed packages also need the author id.
		String signed = verifyFails(manifest().replace("Package-Author-Id: testAuthor\n", ""), "-signed");
		assertTrue(signed, signed.contains("Missing required attribute 'Package-Author-Id'."));
	}
}

package com.alrarix.bbt.packager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alrarix.bbt.airpackager.BarAirPackager;
import com.alrarix.bbt.bar.BAROutputStream;
import com.alrarix.bbt.bar.FileUtils;
import com.alrarix.bbt.custompackager.BarCustomPackager;
import com.alrarix.bbt.nativepackager.BarNativePackager;
import com.alrarix.bbt.nativepackager.CascadesAssetsIndexGenerator;
import com.alrarix.bbt.passpackager.BarPassPackager;
import com.alrarix.bbt.pythonpackager.BarPythonPackager;
import com.alrarix.bbt.uripackager.BarUriPackager;
import com.alrarix.bbt.xml.BbtExtensionXml;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The packaging jobs, run through the packagers' runPackager as their mains run them. */
public class PackagersTest {
	/**
	 * Shared with PackagerDeviceTest, which creates and deletes it itself.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Left open; each descriptor appends its own elements and then "</qnx>".
	 */
	static final String QNX = "<qnx xmlns=\"http://www.qnx.com/schemas/application/1.0\">\n";
	static final String APP = "<id>com.example.hello</id><name>Hello</name><versionNumber>1.0.0</versionNumber><author>Example Inc.</author>\n";
	static final String ENTRY = "<asset path=\"hello\" entry=\"true\" type=\"Qnx/Elf\">hello</asset>\n";
	/**
	 * %s is the initialWindow content, so a descriptor can name a swf that exists or one that does
	 * not.
	 */
	static final String AIR_APP = "<application xmlns=\"http://ns.adobe.com/air/application/3.1\"><id>com.example.air</id>"
			+ "<filename>air</filename><name>Air</name><versionNumber>1.0.0</versionNumber><initialWindow><content>%s</content></initialWindow></application>";

	static String desc;

	/**
	 * Public and static so PackagerDeviceTest can write the same files into the shared folder.
	 */
	@BeforeClass
	public static void files() throws Exception {
		desc = write("bar-descriptor.xml", QNX + APP + ENTRY + "</qnx>");
		write("hello", "\u007fELF arm");
		write("assets/main.qml", "main");
		write("assets/img/a.txt", "a");
		write("res/readme.txt", "readme");
		write("x86/hello", "\u007fELF x86");
		write("app.swf", "FWS swf");
	}

	static String write(String name, String text) throws Exception {
		return FileUtils.saveStringToFile(text, new File(tmp.getRoot(), name)).getPath();
	}

	static String f(String name) {
		return new File(tmp.getRoot(), name).getPath();
	}

	/** Runs the packager as its main does, with System.exit intercepted; returns all it printed. */
	static String run(AbstractPackager packager, String... args) throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream out = new PrintStream(buf, true, "UTF-8");
		PrintStream sysout = System.out;
		// Output is captured both through the passed output and through System.out, so anything
		// printed directly is returned too.
		System.setOut(out);
		DefaultPackagerOutput.interceptSystemExit();
		try {
			packager.runPackager(args, new DefaultPackagerOutput(out, out));
		} catch (SecurityException e) {
			if (!e.getMessage().equals("success")) {
				throw e;
			}
		} finally {
			// Restored even when the packager throws, so exit interception and the swapped stream
			// do not leak into later tests.
			System.setSecurityManager(null);
			System.setOut(sysout);
		}
		// Decoded with the same charset the PrintStream encodes with.
		return buf.toString("UTF-8");
	}

	/** A native package of hello, rooted at the test folder, with the given options and files. */
	static String nativeBar(String bar, String... options) throws Exception {
		List<String> args = new ArrayList<String>();
		Collections.addAll(args, options);
		// Options go before the package name. Files after -C are packaged relative to the test
		// folder, so hello becomes native/hello.
		Collections.addAll(args, f(bar), "-C", tmp.getRoot().getPath(), desc, f("hello"));
		return run(new BarNativePackager(), args.toArray(new String[0]));
	}

	static String manifest(String bar) throws Exception {
		return FileUtils.readZipTextEntry(new File(f(bar)), "META-INF/MANIFEST.MF", "UTF-8");
	}

	static List<String> entries(String bar) throws Exception {
		// Entries come back in archive order, so the toString comparisons also check the order of
		// packaging.
		ZipFile zip = new ZipFile(f(bar));
		List<String> names = new ArrayList<String>();
		zip.stream().forEach(e -> names.add(e.getName()));
		zip.close();
		return names;
	}

	static void fails(String message, AbstractPackager packager, String... args) throws Exception {
		try {
			run(packager, args);
			fail("expected: " + message);
		} catch (IllegalArgumentException e) {
			// Only a substring is required, since messages carry paths from the temporary folder.
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}

	@Test
	public void packageNativeWithAssets() throws Exception {
		String out = run(new BarNativePackager(), "-package", f("n.bar"), "-C", tmp.getRoot().getPath(), desc, f("hello"), f("assets"));
		assertTrue(out, out.contains("Package created: " + f("n.bar")));
		// The generated .assets.index is written last, after the descriptor.
		assertEquals("[META-INF/MANIFEST.MF, native/hello, native/assets/img/a.txt, native/assets/main.qml, native/bar-descriptor.xml, native/assets/.assets.index]",
				entries("n.bar").toString());
		String manifest = manifest("n.bar");
		assertTrue(manifest, manifest.contains("Package-Name: com.example.hello\n") && manifest.contains("Entry-Point: app/native/hello\n")
				&& manifest.contains("Archive-Asset-Name: native/hello\nArchive-Asset-SHA-512-Digest: ") && manifest.contains("Archive-Asset-Type: Qnx/Elf\n"));
		assertIndex(f("assets/.assets.index"));
	}

	/** The index of assets/: version 1, the file count, then the files in any order. */
	static void assertIndex(String file) throws Exception {
		String index = FileUtils.loadStringFromFile(new File(file));
		// 23 = "1\n2\n" (4) + "main.qml\n" (9) + "img/a.txt\n" (10), so no extra line or file is
		// allowed.
		assertTrue(index, index.length() == 23 && index.startsWith("1\n2\n") && index.contains("\nmain.qml\n") && index.contains("\nimg/a.txt\n"));
	}

	@Test
	public void devMode() throws Exception {
		nativeBar("dev.bar", "-devMode");
		String manifest = manifest("dev.bar");
		assertTrue(manifest, manifest.contains("Application-Development-Mode: true") && manifest.contains("Package-Id: testDev_ample_hello"));
	}

	@Test
	public void configurationPicksItsAssets() throws Exception {
		String conf = write("conf.xml", QNX + APP + "<configuration name=\"Device\"><asset path=\"hello\" entry=\"true\">hello</asset></configuration>"
				+ "<configuration name=\"Simulator\"><platformArchitecture>x86</platformArchitecture><asset path=\"x86/hello\" entry=\"true\">hello</asset></configuration></qnx>");
		run(new BarNativePackager(), "-configuration", "Simulator", f("sim.bar"), conf);
		assertTrue(manifest("sim.bar").contains("Package-Architecture: x86"));
		ZipFile zip = new ZipFile(f("sim.bar"));
		assertEquals("\u007fELF x86", new String(zip.getInputStream(zip.getEntry("native/hello")).readAllBytes(), "UTF-8"));
		zip.close();
		fails("Cannot find configuration: Emulator", new BarNativePackager(), "-configuration", "Emulator", f("sim.bar"), conf);
		BbtExtensionXml xml = new BbtExtensionXml(conf);
		// The last configuration set wins.
		xml.setConfigurationId("Simulator");
		xml.setConfigurationId("Device");
		assertEquals("Device", xml.getConfigurationName());
	}

	@Test
	public void pathOptions() throws Exception {
		run(new BarNativePackager(), "-DRES=" + f("res"), f("p.bar"), "-C", tmp.getRoot().getPath(), desc, f("hello"),
				"-C", f("res"), "${RES}/readme.txt", "-e", f("assets/main.qml"), "qml/main.qml");
		List<String> entries = entries("p.bar");
		assertTrue(entries.toString(), entries.contains("native/readme.txt") && entries.contains("native/qml/main.qml"));
		// The value uses backslashes and the name has a ':' part, and both still resolve. With no
		// -C for res, the entry keeps its res/ prefix.
		run(new BarNativePackager(), "-DRES:sub=" + f("res").replace('/', '\\'), f("w.bar"), "-C", tmp.getRoot().getPath(), desc, f("hello"), "${RES:sub}/readme.txt");
		assertTrue(entries("w.bar").contains("native/res/readme.txt"));
		// -e gives a file an explicit target name, which must be relative.
		fails("cannot be absolute", new BarNativePackager(), f("p.bar"), desc, "-e", f("hello"), "/hello");
		fails("Unresolved path variable: NOPE", new BarNativePackager(), f("p.bar"), desc, "${NOPE}/hello");
		fails("must have the .bar extension", new BarNativePackager(), f("p.zip"), desc, f("hello"));
	}

	@Test
	public void optionsFile() throws Exception {
		// The options file is split on the platform separator here and on CRLF below, and both
		// must parse.
		String opts = write("opts.txt", String.join(System.getProperty("line.separator"), "-buildId", "7", f("o.bar"), desc, f("hello")));
		run(new BarNativePackager(), "@" + opts);
		assertTrue(manifest("o.bar").contains("Package-Version: 1.0.0.7\n"));
		run(new BarNativePackager(), "@" + write("crlf.txt", String.join("\r\n", "-buildId", "8", f("o.bar"), desc, f("hello"))));
		assertTrue(manifest("o.bar").contains("Package-Version: 1.0.0.8\n"));
	}

	@Test
	public void optionParsing() throws Exception {
		CommonOptions options = new CommonOptions(new DefaultPackagerOutput());
		List<String> line = new ArrayList<String>(Arrays.asList("-buildId", "7", "-devMode"));
		// parseOption removes the option and its value and leaves the rest of the line.
		options.BUILD_ID.parseOption(line);
		assertEquals("[-devMode]", line.toString());
		// "--" ends the options; the package name after it is still accepted.
		assertTrue(options.parseOptions(new ArrayList<String>(Arrays.asList("--", "a.bar"))));
	}

	@Test
	public void buildIdAndBuildIdFile() throws Exception {
		nativeBar("b.bar", "-buildId", "12");
		assertTrue(manifest("b.bar").contains("Package-Version: 1.0.0.12\n"));
		String file = write("build.txt", "41");
		nativeBar("b.bar", "-buildIdFile", file);
		assertTrue(manifest("b.bar").contains("Package-Version: 1.0.0.41\n"));
		// The build id file is used and then incremented: 41 goes into the version, 42 is written
		// back.
		assertEquals("42", FileUtils.loadStringFromFile(new File(file)));
		try {
			nativeBar("b.bar", "-buildId", "40000");
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("Build id is too big: 40000", e.getMessage());
		}
	}

	@Test
	public void envAndArgs() throws Exception {
		nativeBar("e.bar", "-env", "FOO=bar", "-env", "X=1", "-arg", "-v", "-arg", "a b");
		// Environment settings come before the entry path and arguments after it. The space in "a
		// b" is escaped as "a\ b".
		assertTrue(manifest("e.bar").contains("Entry-Point: FOO=bar X=1 app/native/hello -v a\\ b\n"));
	}

	@Test
	public void listPackagedFiles() throws Exception {
		String out = nativeBar("l.bar", "-list");
		assertTrue(out, out.contains("\nnative/hello\nnative/bar-descriptor.xml\n"));
	}

	@Test
	public void listManifest() throws Exception {
		nativeBar("m.bar");
		String out = run(new BarNativePackager(), "-listManifest", f("m.bar"));
		// The listed manifest has no \r, so \r is stripped from the stored one before comparing.
		assertEquals(manifest("m.bar").replace("\r", ""), out);
	}

	@Test
	public void targetFileMap() throws Exception {
		String out = nativeBar("t.bar", "-targetFileMap");
		assertEquals("target_map:native/hello=" + f("hello") + "\ntarget_map:native/bar-descriptor.xml=" + desc + "\n", out);
		// Only prints the source-to-target map; no package is written.
		assertFalse(new File(f("t.bar")).exists());
	}

	@Test
	public void packageManifest() throws Exception {
		nativeBar("pm.bar", "-packageManifest");
		assertEquals("[META-INF/MANIFEST.MF]", entries("pm.bar").toString());
	}

	@Test
	public void generateXml() throws Exception {
		run(new BarNativePackager(), "-generateXml", f("gen.xml"));
		String template = FileUtils.loadStringFromFile(new File(f("gen.xml")));
		assertTrue(template, template.contains("<asset path=\"app\" entry=\"true\" type=\"Qnx/Elf\">app</asset>"));
		assertTrue(run(new BarUriPackager(), "-generateXml", "-").contains("<uri>"));
		fails("does not support", new BarPassPackager(), "-generateXml", "-");
	}

	@Test
	public void helpAndVersion() throws Exception {
		assertTrue(run(new BarNativePackager(), "-help").contains("Usage:\n  blackberry-nativepackager [<commands>]"));
		assertTrue(run(new BarNativePackager(), "-help-advanced").contains("  -noBarValidation     - turn off BAR validation\n"));
		assertEquals("blackberry-nativepackager version 1.11\nCopyright (C) 2010-2014 BlackBerry Limited\n", run(new BarNativePackager(), "-version"));
	}

	@Test
	public void descriptorValuesAreChecked() throws Exception {
		fails("Cannot find the <id> tag", new BarNativePackager(), f("x.bar"), write("noid.xml", QNX + APP.replace("<id>com.example.hello</id>", "") + ENTRY + "</qnx>"), f("hello"));
		// The name "H123456789" five times plus "H" is 51 characters, one over the limit.
		fails("Application-Name exceeds 50 chars", new BarNativePackager(), f("x.bar"),
				write("long.xml", QNX + APP.replace("Hello", "H123456789H123456789H123456789H123456789H123456789H") + ENTRY + "</qnx>"), f("hello"));
		String out = run(new BarNativePackager(), f("x.bar"), write("cat.xml", QNX + APP + ENTRY + "<category>core.toys</category></qnx>"), f("hello"));
		assertTrue(out, out.contains("Warning: Unknown category: core.toys"));
		// The text element without xml:lang becomes Application-Name.
		run(new BarNativePackager(), f("x.bar"), write("text.xml", QNX + APP.replace("Hello", "<text>Hello</text><text xml:lang=\"de\">Hallo</text>") + ENTRY + "</qnx>"), f("hello"));
		assertTrue(manifest("x.bar").contains("Application-Name: Hello\n"));
	}

	@Test
	public void airWithAdtValidation() throws Exception {
		// The AIR SDK is looked for under target/air-sdk relative to the working directory.
		String sdk = new File("target/air-sdk").getAbsolutePath();
		String app = write("app.xml", String.format(AIR_APP, "app.swf"));
		run(new BarAirPackager(), "-flexsdk", sdk, f("a.bar"), "-C", tmp.getRoot().getPath(), app, f("app.swf"));
		assertEquals("[META-INF/MANIFEST.MF, air/app.swf, air/app.xml]", entries("a.bar").toString());
		assertTrue(manifest("a.bar").contains("Entry-Point: app/air/app.xml\nEntry-Point-Type: Qnx/Air\n"));
		String bad = write("bad-app.xml", String.format(AIR_APP, "missing.swf"));
		fails("AIR validation failed", new BarAirPackager(), "-flexsdk", sdk, f("bad.bar"), bad, f("app.swf"));
		// -noAirValidation lets the descriptor naming a missing swf through.
		run(new BarAirPackager(), "-flexsdk", sdk, "-noAirValidation", f("bad.bar"), bad, f("app.swf"));
		assertTrue(new File(f("bad.bar")).exists());
	}

	@Test
	public void airCaptiveRuntime() throws Exception {
		write("runtime/adl", "\u007fELF adl");
		String app = write("app.xml", String.format(AIR_APP, "app.swf"));
		run(new BarAirPackager(), "-noAirValidation", "-captiveRuntime", f("runtime"), f("c.bar"), "-C", tmp.getRoot().getPath(), app, f("app.swf"));
		assertTrue(entries("c.bar").contains("air/native/adl"));
		// With a captive runtime, adl becomes the ELF entry point and takes the runtime folder and
		// the app descriptor.
		assertTrue(manifest("c.bar").contains("Entry-Point: app/air/native/adl -runtime app/air/native/runtimeSDK app/air/app.xml\nEntry-Point-Type: Qnx/Elf\n"));
	}

	@Test
	public void customPythonAndUri() throws Exception {
		String data = write("data.xml", QNX + APP + "<packageType>system-data</packageType><systemData type=\"theme\" requires=\"10.2\" permanent=\"true\"/></qnx>");
		run(new BarCustomPackager(), f("c.bar"), data, f("res/readme.txt"));
		assertTrue(manifest("c.bar").contains("Package-Type: system-data\n")
				&& manifest("c.bar").contains("\nSystem-Data-Type: theme\nSystem-Data-Requires-System: 10.2\nSystem-Data-Persistence: permanent\n"));
		run(new BarPythonPackager(), f("py.bar"), write("py.xml", QNX + APP + "<asset path=\"app.py\" entry=\"true\">app.py</asset></qnx>"), write("app.py", "print(1)"));
		assertTrue(manifest("py.bar").contains("Entry-Point: app/python/app.py\nEntry-Point-Type: Qnx/Python\n"));
		run(new BarUriPackager(), f("u.bar"), write("uri.xml", QNX + APP + "<uri>http://www.example.com/</uri></qnx>"));
		assertTrue(manifest("u.bar").contains("Entry-Point: http://www.example.com/\nEntry-Point-Type: Qnx/Uri\n"));
	}

	@Test
	public void appTypeDispatch() throws Exception {
		String py = write("py.xml", QNX + APP + "<asset path=\"app.py\" entry=\"true\">app.py</asset></qnx>");
		// True when -appType chose a packager and ran it; without -appType it returns false and
		// packages nothing.
		assertTrue(AbstractPackager.explicitPackager(new String[] { "-appType", "python", f("d.bar"), py, write("app.py", "print(1)") }));
		assertTrue(manifest("d.bar").contains("Entry-Point-Type: Qnx/Python"));
		assertFalse(AbstractPackager.explicitPackager(new String[] { f("d.bar"), py }));
	}

	@Test
	public void passPackage() throws Exception {
		String json = write("pass/bbpass.json", "{\"serialNumber\": \"1\"}");
		run(new BarPassPackager(), f("p.bbpass"), json, f("res/readme.txt"));
		assertEquals("[META-INF/MANIFEST.MF, assets/bbpass.json, assets/readme.txt]", entries("p.bbpass").toString());
		assertTrue(manifest("p.bbpass").contains("Package-Type: system-data\n") && manifest("p.bbpass").contains("\nSystem-Data-Type: pass\n"));
		fails("must have .bbpass extension", new BarPassPackager(), f("p.bar"), json);
		fails("Expected bbpass.json file", new BarPassPackager(), f("p.bbpass"), f("res/readme.txt"));
	}

	@Test
	public void passSigningAlias() throws Exception {
		String json = write("pass/bbpass.json", "{\"serialNumber\": \"1\"}");
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-keystore", f("pass.p12"),
				"-storetype", "PKCS12", "-storepass", "pw1234", "-alias", "bbpass", "-keyalg", "EC", "-dname", "CN=Pass", "-validity", "30")
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		assertEquals(0, keytool.waitFor());
		run(new BarPassPackager(), "-package", "-signDev", "-keystore", f("pass.p12"), "-storepass", "pw1234", f("s.bbpass"), json);
		assertTrue(entries("s.bbpass").contains("META-INF/BBPASS.SF"));
		try {
			// pass.p12 holds only alias "bbpass", so signing as "author" exits with a non-success
			// status.
			run(new BarPassPackager(), "-package", "-signDev", "-alias", "author", "-keystore", f("pass.p12"), "-storepass", "pw1234", f("s.bbpass"), json);
			fail("the given alias author has no key");
		} catch (SecurityException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("fail"));
		}
	}

	@Test
	public void packagedManifestIsVerified() throws Exception {
		String noType = write("notype.xml", QNX + APP + "<uri>app</uri></qnx>");
		try {
			// The descriptor gives no Entry-Point-Type, so manifest validation makes the packager
			// exit with a failure.
			run(new BarCustomPackager(), f("v.bar"), noType);
			fail("Entry-Point-Type is required");
		} catch (SecurityException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("fail"));
		}
		// -noBarValidation writes the package despite the incomplete manifest.
		run(new BarCustomPackager(), "-noBarValidation", f("v.bar"), noType);
		assertFalse(manifest("v.bar").contains("Entry-Point-Type"));
	}

	@Test
	public void recursiveDeleteTakesAPlainFile() throws Exception {
		File file = new File(write("del.txt", "x"));
		BAROutputStream.recursiveFileOrFolderDelete(file);
		assertFalse(file.exists());
	}

	@Test
	public void assetsIndexAndSmallMains() throws Exception {
		CascadesAssetsIndexGenerator.main(new String[] { f("assets"), f("index.out") });
		assertIndex(f("index.out"));
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream sysout = System.out;
		// The mains print to System.out directly, so it is swapped and restored in finally.
		System.setOut(new PrintStream(buf, true));
		try {
			CommonOptions.main(new String[0]);
			FileUtils.main(new String[] { f("hello") });
		} finally {
			System.setOut(sysout);
		}
		assertTrue(buf.toString(), buf.toString().contains("  -signDev             - sign the package with the developer's certificate\n")
				&& buf.toString().endsWith("Elf false\nElf " + f("hello") + ": true\n"));
	}
}

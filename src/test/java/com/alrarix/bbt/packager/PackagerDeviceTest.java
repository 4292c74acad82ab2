package com.alrarix.bbt.packager;

import static com.alrarix.bbt.packager.PackagersTest.entries;
import static com.alrarix.bbt.packager.PackagersTest.f;
import static com.alrarix.bbt.packager.PackagersTest.manifest;
import static com.alrarix.bbt.packager.PackagersTest.nativeBar;
import static com.alrarix.bbt.packager.PackagersTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alrarix.bbt.nativepackager.BarNativePackager;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Signing, debug tokens, install and launch from the native packager, against the device stand-in. */
public class PackagerDeviceTest {
	static final String PASSWORD = "secret";
	static String device;
	static String keystore;

	@BeforeClass
	public static void start() throws Exception {
		// The class rule on PackagersTest.tmp is not applied when this class runs, so the folder
		// and its files are made here and deleted in stop().
		PackagersTest.tmp.create();
		PackagersTest.files();
		keystore = f("ks.p12");
		// Uses the running JDK's keytool to make a PKCS12 store with an EC key under alias
		// "author". debugTokens expects this CN as Package-Author. Output is discarded, so only
		// the exit code reports failure.
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
				"-keystore", keystore, "-storetype", "PKCS12", "-storepass", "pw1234", "-alias", "author", "-keyalg", "EC",
				"-dname", "CN=Example Author", "-validity", "30").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		assertEquals(0, keytool.waitFor());
		device = "127.0.0.1:" + Class.forName("device.Device").getMethod("start", String[].class)
				.invoke(null, (Object) new String[] { "0", PASSWORD, "-noqconn" });
	}

	@AfterClass
	public static void stop() throws Exception {
		Class.forName("device.Device").getMethod("stop").invoke(null);
		PackagersTest.tmp.delete();
	}

	@Test
	public void signing() throws Exception {
		String out = nativeBar("s.bar", "-package", "-sign", "-keystore", keystore, "-storepass", "pw1234");
		// Order matters: the RDK signature is reported before the author's.
		assertTrue(out, out.contains("Info: Package signed with RDK\nInfo: Package signed with author\n"));
		assertTrue(entries("s.bar").containsAll(java.util.Arrays.asList("META-INF/RDK.SF", "META-INF/RDK.EC", "META-INF/AUTHOR.SF", "META-INF/AUTHOR.EC")));
		nativeBar("r.bar", "-package", "-signRIM", "-keystore", keystore, "-storepass", "pw1234");
		assertTrue(entries("r.bar").contains("META-INF/RDK.SF") && !entries("r.bar").contains("META-INF/AUTHOR.SF"));
		nativeBar("d.bar", "-package", "-signDev", "-keystore", keystore, "-storepass", "pw1234");
		assertTrue(entries("d.bar").contains("META-INF/AUTHOR.SF") && !entries("d.bar").contains("META-INF/RDK.SF"));
	}

	@Test
	public void debugTokens() throws Exception {
		String token = f("token.bar");
		run(new BarNativePackager(), "-generateDebugToken", "-device", device, "-password", PASSWORD, "-keystore", keystore, "-storepass", "pw1234", token);
		// If no device id is found, replaceAll returns the whole manifest and the digit check
		// below fails.
		String pin = manifest("token.bar").replaceAll("(?s).*Debug-Token-Device-Id: (\\d+).*", "$1");
		assertTrue(pin, pin.matches("\\d+"));
		try {
			run(new BarNativePackager(), "-generateDebugToken", "-device", device, "-password", PASSWORD, "-keystore", keystore, "-storepass", "pw1234", token);
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("Debug token " + token + " already exists, use -renewDebugToken to replace it", e.getMessage());
		}
		// Zeroing the time lets the next check prove that renewal rewrote the file and kept the
		// same device id.
		new File(token).setLastModified(0);
		run(new BarNativePackager(), "-renewDebugToken", "-keystore", keystore, "-storepass", "pw1234", token);
		// The trailing \r\n stops a longer id that starts with the same digits from matching.
		assertTrue(new File(token).lastModified() > 0 && manifest("token.bar").contains("Debug-Token-Device-Id: " + pin + "\r\n"));
		String out = run(new BarNativePackager(), "-installDebugToken", "-device", device, "-password", PASSWORD, token);
		assertTrue(out, out.contains("result::success"));
		nativeBar("dt.bar", "-devMode", "-debugToken", token);
		assertTrue(manifest("dt.bar").contains("Package-Author: Example Author\n"));
	}

	@Test
	public void installAndLaunch() throws Exception {
		String out = nativeBar("i.bar", "-package", "-devMode", "-installApp", "-launchApp", "-device", device, "-password", PASSWORD);
		assertTrue(out, out.contains("result::success") && out.contains("Launched com.example.hello.testDev_ample_hello"));
		try {
			// Without -device the install is refused with this message, not attempted.
			nativeBar("i.bar", "-installApp");
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("A device address is required (-device)", e.getMessage());
		}
	}
}

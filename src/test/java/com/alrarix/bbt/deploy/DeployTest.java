package com.alrarix.bbt.deploy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The deploy jobs, run as Deploy's main runs them, against the device stand-in. */
public class DeployTest {
	public static final String PASSWORD = "secret";

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static String device;
	static File hello;
	static File world;

	/** Starts the device stand-in (on the test classpath only) on a free port, without its other services. */
	public static String startDevice() throws Exception {
		// The (Object) cast passes the array as the one String[] argument instead of spreading it
		// as varargs. Port "0" makes start pick a free port, and that port is returned.
		return "127.0.0.1:" + Class.forName("device.Device").getMethod("start", String[].class)
				.invoke(null, (Object) new String[] { "0", PASSWORD, "-noqconn" });
	}

	public static void stopDevice() throws Exception {
		Class.forName("device.Device").getMethod("stop").invoke(null);
	}

	@BeforeClass
	public static void start() throws Exception {
		// One device serves the whole class, so installed apps carry over between tests. Each test
		// installs what it needs itself.
		device = startDevice();
		hello = bar(tmp.getRoot(), "hello.bar", "com.example.hello", "testDev_hello___a1b2c3d4e5f", "Package-Version: 1.0.0.1\n", "native/hello", "hello\n");
		world = bar(tmp.getRoot(), "world.bar", "com.example.world", "testDev_world___f6a7b8c9d0e", "Package-Version: 1.0.0.1\n", "native/world", "world\n");
	}

	@AfterClass
	public static void stop() throws Exception {
		stopDevice();
	}

	/** A bar (or debug token) with a manifest of the given attributes and one asset with its digest. */
	public static File bar(File dir, String file, String name, String id, String attributes, String asset, String content) throws Exception {
		// The digest covers the same UTF-8 bytes that are written as the entry below, so it
		// matches the asset.
		String digest = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-512").digest(content.getBytes(StandardCharsets.UTF_8)));
		// attributes must be empty or end in a newline. The added "\n" then leaves a blank line,
		// which starts the asset section apart from the package attributes.
		String manifest = "Package-Name: " + name + "\nPackage-Id: " + id + "\n" + attributes
				+ "\nArchive-Asset-Name: " + asset + "\nArchive-Asset-SHA-512-Digest: " + digest + "\n";
		File bar = new File(dir, file);
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(bar));
		zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
		zip.write(manifest.getBytes(StandardCharsets.UTF_8));
		zip.putNextEntry(new ZipEntry(asset));
		zip.write(content.getBytes(StandardCharsets.UTF_8));
		zip.close();
		return bar;
	}

	/** Runs Deploy with the device and password added; returns what it printed. */
	static String deploy(String... args) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Deploy deploy = new Deploy();
		deploy.setOut(new PrintStream(out, true));
		// The four device and password arguments go first, so callers pass only the command and
		// its operands.
		String[] all = new String[args.length + 4];
		System.arraycopy(new String[] { "-device", device, "-password", PASSWORD }, 0, all, 0, 4);
		System.arraycopy(args, 0, all, 4, args.length);
		deploy.run(all);
		return out.toString();
	}

	@Test
	public void installLaunchRunningTerminateExitCode() throws Exception {
		assertTrue(deploy("-installApp", hello.getPath()).contains("package-id::testDev_hello___a1b2c3d4e5f"));
		assertTrue(deploy("-installApp", "-launchApp", world.getPath()).contains("Launched com.example.world.testDev_world___f6a7b8c9d0e"));
		assertTrue(deploy("-launchApp", hello.getPath()).contains("result::success"));
		assertTrue(deploy("-isAppRunning", hello.getPath()).contains("result::true"));
		// The full name is Package-Name, a dot, then Package-Id.
		deploy("-terminateApp", "-package-fullname", "com.example.hello.testDev_hello___a1b2c3d4e5f");
		assertTrue(deploy("-isAppRunning", hello.getPath()).contains("result::false"));
		assertTrue(deploy("-printExitCode", hello.getPath()).contains("Info: Sending File: logs/devmode_exitcode.txt\n143"));
	}

	@Test
	public void listsAppsAndDeviceInfo() throws Exception {
		deploy("-installApp", hello.getPath());
		deploy("-installApp", world.getPath());
		String list = deploy("-listInstalledApps");
		assertTrue(list, list.contains("com.example.hello.testDev_hello___a1b2c3d4e5f,") && list.contains("com.example.world."));
		// (?s) lets .* run across the output's line breaks.
		assertTrue(deploy("-listDeviceInfo").matches("(?s).*devicepin::0x[0-9a-f]+\n.*"));
	}

	@Test
	public void installsDebugTokenOfThisDeviceOnly() throws Exception {
		Matcher pin = Pattern.compile("devicepin::0x([0-9a-f]+)").matcher(deploy("-listDeviceInfo"));
		assertTrue(pin.find());
		// The device pin is hex, but the token lists ids in decimal, with this device's id after
		// another one. For example, 0x1f becomes 31. The second token lists only 12345, so it is
		// refused.
		File token = bar(tmp.getRoot(), "token.bar", "debug.token", "debugToken_____0123456789", "Debug-Token-Device-Id: 12345,"
				+ Long.parseLong(pin.group(1), 16) + "\n", "META-INF/AUTHOR.EUR", "author\n");
		assertTrue(deploy("-installDebugToken", token.getPath()).contains("result::success"));
		assertTrue(deploy("-listDeviceInfo").contains("debug_token_installed::true"));
		File other = bar(tmp.getRoot(), "other.bar", "debug.token", "debugToken_____0123456789", "Debug-Token-Device-Id: 12345\n", "META-INF/AUTHOR.EUR", "author\n");
		try {
			deploy("-installDebugToken", other.getPath());
			fail();
		} catch (Deploy.DeployException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Error: The debug token is not for this device"));
		}
	}

	@Test
	public void putsAndGetsFilesInTheSandbox() throws Exception {
		deploy("-installApp", hello.getPath());
		File put = tmp.newFile("put.txt");
		// The zero byte, 0xff and 0xfe, a lone 0x80 and a trailing 0xc3 are not valid UTF-8. The
		// byte-for-byte compare below shows the file was not decoded as text.
		byte[] content = { 'p', 'u', 't', '\n', 0, 1, 2, (byte) 0xff, (byte) 0xfe, (byte) 0x80, (byte) 0xc3 };
		Files.write(put.toPath(), content);
		assertTrue(deploy("-putFile", put.getPath(), "data/put.txt", hello.getPath()).contains("result::success"));
		// "-" prints the file to the output instead of saving it. Only the readable start is
		// checked.
		assertTrue(deploy("-getFile", "data/put.txt", "-", hello.getPath()).contains("data/put.txt\nput\n"));
		File saved = new File(tmp.getRoot(), "saved.txt");
		deploy("-getFile", "data/put.txt", saved.getPath(), hello.getPath());
		assertArrayEquals(content, Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void verifiesAndUninstalls() throws Exception {
		deploy("-installApp", world.getPath());
		assertTrue(deploy("-verifyApp", world.getPath()).contains("Verified 1 files"));
		deploy("-uninstallApp", "-package-id", "testDev_world___f6a7b8c9d0e");
		assertFalse(deploy("-listInstalledApps").contains("com.example.world"));
		try {
			deploy("-verifyApp", world.getPath());
			fail();
		} catch (Deploy.DeployException e) {
			assertTrue(e.getMessage().contains("is not installed"));
		}
	}

	@Test
	public void testsConnectionListsDevicesPrintsVersionAndHelp() throws Exception {
		deploy("-test");
		// The device list depends on the host's network, so an empty list and link-local entries
		// are both accepted.
		assertTrue(deploy("-devices").matches("No devices found\n|(169\\.254\\.\\d+\\.\\d+ \\(.+\\)\n)+"));
		assertTrue(deploy("-version").contains("version 1.5.0"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Deploy help = new Deploy();
		help.setOut(new PrintStream(out, true));
		// run with no arguments prints the usage.
		help.run();
		assertTrue(out.toString().contains("-installApp <device> <package>"));
	}

	@Test
	public void wrongPasswordCountsAttemptsThenLocks() throws Exception {
		try {
			// Ten wrong attempts count the remaining tries down from 9 to 0. The device is then
			// locked, so finally restarts it on a new port, and device changes.
			for (int remaining = 9; remaining >= 0; remaining--) {
				try {
					// deploy() is bypassed because it would add the right password.
					new Deploy().run("-listInstalledApps", "-device", device, "-password", "wrong");
					fail();
				} catch (Deploy.LoginAuthException e) {
					assertEquals(remaining, e.getRemaining());
				}
			}
		} finally {
			stopDevice();
			device = startDevice();
		}
	}

	@Test
	public void aDeviceWithoutPortIsReachedOnTheHttpsPort() throws Exception {
		Deploy deploy = new Deploy();
		deploy.setOut(new PrintStream(new ByteArrayOutputStream(), true));
		// This first run shows that the device and password work, so only the missing port can
		// make the next run fail.
		deploy.run("-listDeviceInfo", "-device", device, "-password", PASSWORD);
		try {
			deploy.run("-listDeviceInfo", "-device", "127.0.0.1", "-password", PASSWORD);
			fail();
		} catch (IOException e) {
			// the device's own HTTPS port, where nothing listens here
		}
	}

	@Test
	public void missingBarIsRefused() throws Exception {
		try {
			deploy("-installApp", new File(tmp.getRoot(), "nothere.bar").getPath());
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("nothere.bar"));
		}
	}
}

package com.alrarix.tools.bbt.qconndoor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alrarix.tools.bbt.qconndoor.internal.settings.TargetSetting;
import com.alrarix.tools.bbt.qconndoor.logging.ILog;
import com.alrarix.tools.bbt.qconndoor.logging.ILogListener;
import com.alrarix.tools.bbt.qconndoor.settings.RTASSetting;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The secure connection tool's jobs against the device stand-in's secure target (127.0.0.1:4455).
 */
public class QConnDoorCommandLineTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final StringBuilder log = new StringBuilder();
	/**
	 * Records each message with its level prefix, for the assertions on the log.
	 */
	private final ILogListener listener = (level, message) -> log.append(level.getLoggingPrefix()).append(message).append('\n');
	private final List<Object> standIns = new ArrayList<Object>();
	private File key;

	@Before
	public void setUp() throws Exception {
		// ILog.INSTANCE is shared, so the listener is removed in tearDown to keep later tests from
		// appending to this log.
		ILog.INSTANCE.addLoggingListener(listener);
		key = folder.newFile("id_rsa.pub");
		// The key file's exact bytes, including the newline, are what the target must end up
		// holding.
		Files.write(key.toPath(), "ssh-rsa AAAAB3Nza test@host\n".getBytes(StandardCharsets.US_ASCII));
	}

	@After
	public void tearDown() throws Exception {
		ILog.INSTANCE.removeLoggingListener(listener);
		for (Object standIn : standIns) {
			standIn.getClass().getMethod("close").invoke(standIn);
		}
	}

	/** The stand-in's secure target; it ends each session at the first keep-alive after its services start. */
	private Object startTarget(String password, int version) throws Exception {
		// Arguments are port 4455, the device password (null for none), the protocol version and
		// 0L.
		Object target = Class.forName("device.SecureTarget").getConstructor(int.class, String.class, int.class, long.class)
				.newInstance(4455, password, version, 0L);
		standIns.add(target);
		return target;
	}

	private static byte[] installedKey(Object target) throws Exception {
		return (byte[]) target.getClass().getMethod("getSSHKey").invoke(target);
	}

	private void connect(String password) {
		new QConnDoorCommandLine().run(new String[] { "127.0.0.1", "-password", password, "-sshPublicKey", key.getPath() });
	}

	@Test
	public void connectsInstallsKeyAndStopsWhenDeviceEndsSession() throws Exception {
		Object target = startTarget("secret", 2);
		connect("secret");
		assertTrue(log.toString(), log.toString().contains("Successfully authenticated with target credentials."));
		assertTrue(log.toString(), log.toString().contains("Successfully connected."));
		assertTrue(log.toString(), log.toString().contains("Connection refused: Session ended by the device"));
		assertArrayEquals(Files.readAllBytes(key.toPath()), installedKey(target));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		Object target = startTarget("secret", 2);
		connect("wrong");
		assertTrue(log.toString(), log.toString().contains("Connection refused: Invalid password"));
		assertFalse(log.toString().contains("Successfully connected"));
		// A refused password must leave no key installed.
		assertNull(installedKey(target));
	}

	@Test
	public void deviceWithoutPasswordSkipsPasswordCheck() throws Exception {
		Object target = startTarget(null, 2);
		connect("anything");
		// With no password on the device, the authentication step is skipped entirely.
		assertFalse(log.toString(), log.toString().contains("Authenticating with target credentials."));
		assertTrue(log.toString(), log.toString().contains("Successfully connected."));
		assertArrayEquals(Files.readAllBytes(key.toPath()), installedKey(target));
	}

	@Test
	public void targetAtAnotherVersionIsReportedAndGetsNoKey() throws Exception {
		Object target = startTarget("secret", 2);
		// The tool speaks version 1 to a target expecting 2; the mismatch is logged and no key is
		// sent.
		new QConnDoorCommandLine().run(new String[] { "127.0.0.1", "-password", "secret", "-targetVersion", "1", "-sshPublicKey", key.getPath() });
		assertTrue(log.toString(), log.toString().contains("at version 1: The target expects version 2"));
		assertFalse(log.toString().contains("Successfully connected"));
		assertNull(installedKey(target));
	}

	@Test
	public void libraryCallerConnectsThroughRTASServer() throws Exception {
		Object target = startTarget("secret", 2);
		// The RTAS server is started on port 0; the port it reports through getPort is passed to
		// RTASSetting.
		Object rtas = Class.forName("device.RTASServer").getConstructor(int.class).newInstance(0);
		standIns.add(rtas);
		final List<String> events = new ArrayList<String>();
		IConnectionRegistryListener registryListener = new IConnectionRegistryListener() {
			public void connectionEstablished(ISecureTargetConnection connection) {
				events.add("established");
			}

			public void connectionClosed(ISecureTargetConnection connection) {
				events.add("closed");
			}
		};
		IConnectionRegistry.INSTANCE.addConnectionRegistryListener(registryListener);
		try {
			TargetSetting setting = new TargetSetting("127.0.0.1", 4455, 2, "secret", false);
			ISecureTargetConnection connection = IConnectionRegistry.INSTANCE.createConnectionToTarget(setting,
					Files.readAllBytes(key.toPath()), false,
					new RTASSetting("127.0.0.1", (Integer) rtas.getClass().getMethod("getPort").invoke(rtas)));
			assertTrue(log.toString(), log.toString().contains("RTAS credentials verified."));
			assertTrue(connection.isConnected());
			assertEquals(connection, IConnectionRegistry.INSTANCE.getActiveConnectionForTarget(setting));
			assertArrayEquals(Files.readAllBytes(key.toPath()), installedKey(target));
			// Closing through the registry fires connectionClosed and clears the active connection
			// for the setting.
			IConnectionRegistry.INSTANCE.closeTargetConnection(setting);
			assertFalse(connection.isConnected());
			assertNull(IConnectionRegistry.INSTANCE.getActiveConnectionForTarget(setting));
			assertEquals("[established, closed]", events.toString());
		} finally {
			IConnectionRegistry.INSTANCE.removeConnectionRegistryListener(registryListener);
		}
	}

	@Test
	public void helpVersionAndMissingKeyFileExit() throws Exception {
		String help = runTool(0, "-help");
		assertTrue(help, help.contains("Usage:\n\tQConnDoorCommandLine <target-host> -password <device-password>"));
		assertTrue(runTool(0, "-version").startsWith("QConnDoorCommandLine version 1.2.0\n"));
		String missing = new File(folder.getRoot(), "missing.pub").getPath();
		assertEquals("Error: SSH public key file " + missing + " does not exist.\n",
				runTool(1, "127.0.0.1", "-password", "secret", "-sshPublicKey", missing));
	}

	/** The tool exits the process, so it runs in a process of its own; returns its output. */
	private static String runTool(int exitCode, String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + "/bin/java");
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add(QConnDoorCommandLine.class.getName());
		for (String arg : args) {
			command.add(arg);
		}
		// stderr is merged so the error message is part of the returned output.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Output is read to the end before waitFor, so a full pipe cannot stall the child.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(output, exitCode, process.waitFor());
		return output;
	}
}

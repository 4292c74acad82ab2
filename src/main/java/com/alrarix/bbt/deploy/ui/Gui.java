package com.alrarix.bbt.deploy.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import com.alrarix.bbt.deploy.Deploy;

/**
 * Window of the deploy tool: the device, its password and the package, and
 * one button for each device command; all that Deploy prints shows in the window.
 */
public class Gui {
	private final JFrame frame = new JFrame("Deploy"); //$NON-NLS-1$
	private final JTextField device = new JTextField(20);
	private final JPasswordField password = new JPasswordField(20);
	private final JTextField bar = new JTextField(40);
	private final JTextArea output = new JTextArea(20, 80);

	/** Deploy holding the session of <code>session</code>'s device and password */
	private Deploy deploy;
	/**
	 * Holds device and password joined by a newline; a change to either starts a new Deploy.
	 */
	private String session;

	public static void run(final String bar, final String deviceIP,
			final String password) {
		// The window is built on the event thread, as Swing requires.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				new Gui(bar, deviceIP, password);
			}
		});
	}

	private Gui(String barFile, String deviceIP, String pw) {
		device.setText(deviceIP);
		password.setText(pw);
		bar.setText(barFile);
		output.setEditable(false);
		JButton browse = new JButton("..."); //$NON-NLS-1$
		browse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser(bar.getText());
				if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
					bar.setText(chooser.getSelectedFile().getPath());
				}
			}
		});
		JPanel fields = new JPanel(new GridLayout(0, 1));
		fields.add(row(new JLabel("Device:"), device)); //$NON-NLS-1$
		fields.add(row(new JLabel("Password:"), password)); //$NON-NLS-1$
		fields.add(row(new JLabel("Package:"), bar, browse)); //$NON-NLS-1$
		JPanel buttons = new JPanel(new GridLayout(0, 5));
		for (final Deploy.Command command : Deploy.Command.values()) {
			JButton button = new JButton(command.getHttpCommand());
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					run(command);
				}
			});
			buttons.add(button);
		}
		JPanel top = new JPanel(new BorderLayout());
		top.add(fields, BorderLayout.NORTH);
		top.add(buttons, BorderLayout.SOUTH);
		frame.getContentPane().add(top, BorderLayout.NORTH);
		frame.getContentPane().add(new JScrollPane(output), BorderLayout.CENTER);
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.pack();
		frame.setVisible(true);
	}

	private static JPanel row(JComponent... components) {
		JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
		for (JComponent c : components) {
			row.add(c);
		}
		return row;
	}

	/** Runs <code>command</code> on the session off the event thread. */
	private void run(Deploy.Command command) {
		// Copied into an ArrayList because the lists from Arrays.asList have a fixed size and
		// addAll would throw.
		List<String> args = new ArrayList<String>(arguments(command));
		if (args.isEmpty()) {
			return;
		}
		args.addAll(Arrays.asList("-device", device.getText().trim(), //$NON-NLS-1$
				"-password", new String(password.getPassword()))); //$NON-NLS-1$
		// The debug token command already carries the package field as its own argument, so it is
		// not added a second time.
		if (bar.getText().trim().length() > 0
				&& command != Deploy.Command.INSTALL_DEBUG_TOKEN) {
			args.add(bar.getText().trim());
		}
		String key = device.getText().trim() + '\n' + new String(password.getPassword());
		if (deploy == null || !key.equals(session)) {
			resetSession();
			session = key;
			deploy = new Deploy();
			// Cookies are kept in memory for this Deploy only, so the login lasts as long as the
			// session.
			deploy.setUseMemoryCookieStore(true);
			deploy.setOut(new PrintStream(new OutputStream() {
				public void write(int b) {
					// Single bytes go through the array path so every write reaches the text area
					// the same way.
					write(new byte[] { (byte) b }, 0, 1);
				}

				public void write(byte[] b, int off, int len) {
					final String text = new String(b, off, len);
					// Deploy prints from the worker thread, so the text is appended on the event
					// thread.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							output.append(text);
						}
					});
				}
			}, true));
		}
		// The worker keeps this Deploy, so a reset made while it runs does not change which
		// session it uses.
		final Deploy current = deploy;
		final String[] arguments = args.toArray(new String[args.size()]);
		output.append("> " + command.getHttpCommand() + '\n'); //$NON-NLS-1$
		// Each click starts its own thread, so commands can run at the same time.
		new Thread(new Runnable() {
			public void run() {
				try {
					current.runOnSession(arguments);
				} catch (final Exception e) {
					// After a failed login the session is dropped, so the next command logs in
					// again.
					if (e instanceof Deploy.LoginException) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								resetSession();
							}
						});
					}
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							JOptionPane.showMessageDialog(frame, e.getLocalizedMessage(),
									"Deploy", JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Shuts down the old HTTP client before the reference is cleared; both callers run on the
	 * event thread.
	 */
	private void resetSession() {
		if (deploy != null) {
			deploy.shutdownHttpClient();
		}
		deploy = null;
	}

	/** The command's own arguments, asking for the paths it needs; empty when cancelled. */
	private List<String> arguments(Deploy.Command command) {
		switch (command) {
		case TEST:
			return Arrays.asList("-test"); //$NON-NLS-1$
		case INSTALL:
			return Arrays.asList("-installApp"); //$NON-NLS-1$
		case UNINSTALL:
			return Arrays.asList("-uninstallApp"); //$NON-NLS-1$
		case TERMINATE:
			return Arrays.asList("-terminateApp"); //$NON-NLS-1$
		case LAUNCH:
			return Arrays.asList("-launchApp"); //$NON-NLS-1$
		case INSTALL_AND_LAUNCH:
			return Arrays.asList("-installApp", "-launchApp"); //$NON-NLS-1$ //$NON-NLS-2$
		case IS_RUNNING:
			return Arrays.asList("-isAppRunning"); //$NON-NLS-1$
		case LIST:
			return Arrays.asList("-listInstalledApps"); //$NON-NLS-1$
		case INSTALL_DEBUG_TOKEN:
			return Arrays.asList("-installDebugToken", bar.getText().trim()); //$NON-NLS-1$
		case DEVICE_INFO:
			return Arrays.asList("-listDeviceInfo"); //$NON-NLS-1$
		case GET_FILE:
			String path = JOptionPane.showInputDialog(frame, "File in the application's sandbox:"); //$NON-NLS-1$
			// An empty list tells run that the dialog was cancelled, so nothing is executed.
			return path == null ? new ArrayList<String>() : Arrays.asList("-getFile", path, "-"); //$NON-NLS-1$ //$NON-NLS-2$
		case PUT_FILE:
			JFileChooser chooser = new JFileChooser();
			if (chooser.showOpenDialog(frame) != JFileChooser.APPROVE_OPTION) {
				return new ArrayList<String>();
			}
			String target = JOptionPane.showInputDialog(frame, "Save as, in the application's sandbox:", //$NON-NLS-1$
					chooser.getSelectedFile().getName());
			return target == null ? new ArrayList<String>() : Arrays.asList("-putFile", //$NON-NLS-1$
					chooser.getSelectedFile().getPath(), target);
		// Every command not listed above runs "-verifyApp".
		default:
			return Arrays.asList("-verifyApp"); //$NON-NLS-1$
		}
	}
}

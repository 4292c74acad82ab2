package com.alrarix.bbt.deploy.ui;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.alrarix.bbt.deploy.Deploy;
import com.alrarix.bbt.deploy.DeployTest;

/** Deploy -gui: commands from the window's buttons, the device's and Deploy's own lines in the window, a login error in a dialog. */
public class GuiTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void runsCommandsFromTheWindow() throws Exception {
		// This test needs a display and is skipped when none is available.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		File bar = DeployTest.bar(tmp.getRoot(), "gui.bar", "com.example.gui", "testDev_gui_____a1b2c3d4e5f", "", "native/gui", "gui\n");
		String device = DeployTest.startDevice();
		try {
			// With -gui, run returns while the window is open. Every later step polls the window.
			new Deploy().run("-gui", "-device", device, "-password", DeployTest.PASSWORD, bar.getPath());
			final JFrame frame = waitFor(new Callable<JFrame>() {
				public JFrame call() {
					for (Window w : Window.getWindows()) {
						if (w instanceof JFrame && w.isShowing() && "Deploy".equals(((JFrame) w).getTitle())) {
							return (JFrame) w;
						}
					}
					return null;
				}
			});
			final JTextArea output = find(frame, JTextArea.class).get(0);
			click(frame, "Install and Launch");
			waitFor(contains(output, "Launched com.example.gui.testDev_gui_____a1b2c3d4e5f"));
			// The gui bar sets no development mode, so the install goes ahead without sync.
			waitFor(contains(output, "Info: Application-Development-Mode is false, sync disabled"));
			click(frame, "List");
			waitFor(contains(output, "com.example.gui.testDev_gui_____a1b2c3d4e5f,"));
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					// Swing components are changed only on the event dispatch thread.
					find(frame, JPasswordField.class).get(0).setText("wrong");
				}
			});
			click(frame, "List");
			JDialog dialog = waitFor(new Callable<JDialog>() {
				public JDialog call() {
					for (Window w : Window.getWindows()) {
						if (w instanceof JDialog && w.isShowing()) {
							return (JDialog) w;
						}
					}
					return null;
				}
			});
			// A login failure shows a dialog but leaves the main window open.
			assertTrue(String.valueOf(find(dialog, JOptionPane.class).get(0).getMessage()).startsWith("Authentication failed"));
			dialog.dispose();
			assertTrue(frame.isShowing());
			frame.dispose();
		} finally {
			DeployTest.stopDevice();
		}
	}

	private static Callable<Boolean> contains(final JTextArea output, final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// null means "not yet", so waitFor keeps polling.
				return output.getText().contains(text) ? Boolean.TRUE : null;
			}
		};
	}

	private static void click(final Container frame, final String label) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				for (AbstractButton b : find(frame, AbstractButton.class)) {
					if (label.equals(b.getText())) {
						// Every button with this label is clicked, not just the first one.
						b.doClick();
					}
				}
			}
		});
	}

	/**
	 * This searches depth first through nested containers, so buttons inside panels are found.
	 */
	private static <T> List<T> find(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				found.addAll(find((Container) child, type));
			}
		}
		return found;
	}

	private static <T> T waitFor(Callable<T> condition) throws Exception {
		// 100 tries 100 ms apart give up after about 10 seconds.
		for (int i = 0; i < 100; i++) {
			T value = condition.call();
			if (value != null) {
				return value;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}
}

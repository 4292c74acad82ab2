/*
 * Runs an external command with stderr merged into stdout, collects each output line in a string
 * and optionally echoes it to a caller's stream. A reader thread drains the output and waits for
 * exit. The caller joins that thread for at most the monitor's timeout, cancels the monitor, then
 * reads the exit code and destroys the process if it is still running. Output and stream are
 * fields reset on each call, so one spawner should run one command at a time.
 */
package com.alrarix.bbt.barchecker.exec;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

public class CltSpawner {
	private String output;
	private final String lineSeperator = System.getProperty("line.separator");
	private PrintStream stream;
	
	public int execute(String... args) throws IOException, InterruptedException {
		return execute(Arrays.asList(args), null, null, null);
	}
	
	public int execute(List<String> commands) throws IOException, InterruptedException {
		return execute(commands, null, null, null);
	}
	
	public int execute(List<String> commands, IProgressMonitor monitor) throws IOException,
			InterruptedException {
		return execute(commands, null, null, monitor);
	}
	
	public int execute(List<String> commands, File workDir, OutputStream out,
			IProgressMonitor monitor) throws IOException, InterruptedException {
		// Without a monitor, a TimeoutProgressMonitor supplies the timeout used for the join
		// below.
		if (monitor == null) {
			monitor = new TimeoutProgressMonitor();
		}
		final ProcessBuilder procBuilder = new ProcessBuilder(commands);
		procBuilder.redirectErrorStream(true);
		if (workDir != null)
			procBuilder.directory(workDir);
		
		if (out != null) {
			stream = new PrintStream(out);
		} else {
			stream = null;
		}
		output = "";
		final Process process = procBuilder.start();
		Thread controlThread = getControlThread(process, monitor);
		controlThread.start();
		// join returns after the timeout even if the reader is still busy, and a timeout of 0
		// waits without limit; setCanceled then stops recording and makes the reader destroy the
		// process when it finishes.
		controlThread.join(monitor.getTimeout());
		monitor.setCanceled(true);
		try {
			return process.exitValue();
		} catch (Exception e) {
			// process has not exited yet, kill it explicitly
			process.destroy();
			// Gives the destroyed process a second to exit; if it has not, exitValue throws
			// IllegalThreadStateException to the caller.
			Thread.sleep(1000);
			return process.exitValue();
		}
	}

	private void printCommand(List<String> commands) {
		System.err.print("Command: ");
		for (String command : commands) {
			System.err.print(command + " ");
		}
		System.err.println();
	}

	private Thread getControlThread(final Process process, final IProgressMonitor monitor) {
		return new Thread("Process output reader") {
			@Override
			public void run() {
				BufferedReader br = null;
				try {
					br = new BufferedReader(new InputStreamReader(process.getInputStream()));
					String line;
					while ((line = br.readLine()) != null) {
						// After cancellation the lines are still read, which keeps the pipe
						// drained, but they are dropped.
						if (!monitor.isCanceled()) {
							processOutputLine(line);
						}
					}
					process.waitFor();
				} catch (IOException ex) {
					// output stream closed, stop reading
				} catch (InterruptedException e) {
					monitor.setCanceled(true);
				} finally {
					if (monitor.isCanceled())
						process.destroy();
					try {
						if (br != null)
							br.close();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
			}
		};
	}

	private synchronized void processOutputLine(String line) {
		// Each line is preceded by the separator, so output starts with one extra separator that
		// getOutput strips.
		output = new StringBuilder(output).append(lineSeperator).append(line).toString();
		if (stream != null) {
			stream.println(line);
		}
	}

	public String getOutput() {
		if (output != null && output.startsWith(lineSeperator))
			return output.substring(lineSeperator.length());
		return output;
	}
}

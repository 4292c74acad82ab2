package com.alrarix.bbt.deploy.sync;

import com.alrarix.bbt.deploy.Messages;

import java.io.PrintStream;

/**
 * Shows the progress of a file sync on the console: the task always, each
 * step in verbose mode only.
 */
public class ConsoleProgressMonitor {

	private final PrintStream out;
	private final boolean verbose;

	public ConsoleProgressMonitor(PrintStream out, boolean verbose) {
		this.out = out;
		this.verbose = verbose;
	}

	public void beginTask(String name) {
		out.println(Messages.getString("Deploy.Info", name)); //$NON-NLS-1$
	}

	public void subTask(String name) {
		// Both methods print with the same message; verbose only decides whether the steps are
		// shown.
		if (verbose) {
			out.println(Messages.getString("Deploy.Info", name)); //$NON-NLS-1$
		}
	}
}

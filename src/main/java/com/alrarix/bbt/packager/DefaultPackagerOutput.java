/*
 * Sends packager messages to two print streams, prefixed with text looked up from Messages: info,
 * trace, warning and fatal text go to the error stream, while plain and success lines go to the
 * output stream. Info lines print only when verbose is set, and trace lines only when trace is
 * set. A fatal error prints its message and then exits through callSystemExit, which first
 * restores the SecurityManager captured at construction.
 */
package com.alrarix.bbt.packager;

import java.io.PrintStream;
import java.security.Permission;

public class DefaultPackagerOutput implements IPackagerOutput {

	private PrintStream out;
	private PrintStream err;
	private boolean trace;
	private boolean verbose;
	/**
	 * Read once in the constructor; this is null if no manager was installed then.
	 */
	private final SecurityManager securityManager;

	public DefaultPackagerOutput() {
		this(System.out, System.err);
	}

	public DefaultPackagerOutput(PrintStream out, PrintStream err) {
		this.out = out;
		this.err = err;
		this.verbose = false;
		this.trace = false;
		this.securityManager = System.getSecurityManager();
	}

	public void setTrace (boolean trace) {
		this.trace = trace;
	}

	public boolean isTraceOn() {
		return trace;
	}

	public void setVerbose (boolean verbose) {
		this.verbose = verbose;
	}

	public void println(String string) {
		out.println(string);
	}

	public void printInfo(String message) {
		if (verbose) {
			err.println(Messages.getString("Pack.Info") + message);
		}
	}

	public void printWarning(String message) {
		err.println(Messages.getString("Pack.Warning") + message);
	}

	/**
	 * This does not return normally: it exits with status 1, or throws SecurityException if an
	 * exit interceptor was active when this object was built.
	 */
	public void printFatalError(Throwable e) {
		err.println(Messages.getString("Pack.Error") + e.getLocalizedMessage());
		callSystemExit();
	}

	protected void callSystemExit() {
		// Restoring the captured manager replaces any interceptor installed after construction, so
		// exit is blocked only if interception was active when this object was built.
		System.setSecurityManager(securityManager);
		System.exit(1);
	}

	public void printTrace(String msg) {
		if (trace) err.println(Messages.getString("Pack.Info") + msg);
	}

	public void printSuccess(String msg) {
		out.println(Messages.getString("Pack.Info") + msg);
	}

	public PrintStream getOutputStream() {
		return out;
	}

	protected void setOutputStream(PrintStream out) {
		this.out = out;
	}

	public PrintStream getErrorStream() {
		return err;
	}

	protected void setErrorStream(PrintStream err) {
		this.err = err;
	}

	/**
	 * use this method to raise SecurityException for system.exit
	 */
	public static void interceptSystemExit() {
		final SecurityManager s = new SecurityManager() {
			public void checkExit(int code) {
				super.checkExit(code);
				// Both branches throw, so every exit call fails under this manager; exit(1) gives
				// "fail: 1".
				if (code != 0) {
					throw new SecurityException("fail: " + code);
				} else {
					throw new SecurityException("success");
				}
			}
			// Empty, so all other permission checks pass, including the one super.checkExit makes
			// and the later replacement of this manager.
			public void checkPermission(Permission perm) {

			}
		};
		System.setSecurityManager(s);
	}

}

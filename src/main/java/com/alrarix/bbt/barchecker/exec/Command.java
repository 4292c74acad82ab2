/*
 * Wraps a named executable and its own spawner. runTest runs the command, optionally with a test
 * argument, and marks it valid on exit code 0. If starting it throws IOException, it retries under
 * QNX_HOST/usr/bin and, on success, keeps that path for later runWithArgs calls.
 */
package com.alrarix.bbt.barchecker.exec;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class Command {

	private String path;
	private boolean tested = false;
	private CltSpawner spawner;
	private String testArg;
	private boolean valid;

	public Command(String name) {
		this(name, null);
	}
	
	public Command(String name, String testArg) {
		this.path = name;
		this.spawner = new CltSpawner();
		this.testArg = testArg;
	}
	
	public boolean runTest() {
		tested = true;
		// first run test to discover if command without path is available
		boolean notfound = false;
		valid = false;
		try {
			// A non-zero exit leaves valid false without trying the QNX_HOST fallback; only a
			// failure to start triggers it.
			int code = testArg == null ? spawner.execute(path) : spawner.execute(path, testArg);
			valid = code == 0;
		} catch (IOException e) {
			notfound = true;
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers can still see the interruption.
			Thread.currentThread().interrupt();
		}
		if (notfound) {
			// check that path is valid in QNX_HOST folder
			notfound = false;
			String qnxHost = System.getenv().get("QNX_HOST");
			if (qnxHost != null && qnxHost.length() > 0) {
				String npath = qnxHost + "/usr/bin/" + path;
				try {
					int code = testArg == null ? spawner.execute(npath) : spawner.execute(npath, testArg);
					if (code == 0) {
						// Example: with QNX_HOST set to /opt/host and name "nm", path becomes
						// "/opt/host/usr/bin/nm".
						path = npath;
						valid = true;
					}
				} catch (IOException e) {
					notfound = true;
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
		return valid;
	}

	public boolean isTested() {
		return tested;
	}
	
	public boolean isValid() {
		return valid;
	}

	public CltSpawner getSpawner() {
		return spawner;
	}

	public String getOutput() {
		return spawner.getOutput();
	}
	
	public void setTestArg(String testArg) {
		this.testArg = testArg;
	}

	public int runWithArgs(String... args) throws IOException, InterruptedException {
		ArrayList<String> list = new ArrayList<String>();
		list.add(path);
		list.addAll(Arrays.asList(args));
		return spawner.execute(list);
	}

	public String getName() {
		return path;
	}
}

package com.alrarix.bbt.barchecker.exec;

/**
 * Default monitor for CltSpawner: never canceled until the spawner says so, waits one minute.
 */
public class TimeoutProgressMonitor implements IProgressMonitor {
	/**
	 * volatile so a cancel set by one thread is seen by another thread polling it.
	 */
	private volatile boolean canceled;
	/**
	 * In milliseconds.
	 */
	private long timeout = 60000;

	public boolean isCanceled() {
		return canceled;
	}

	public void setCanceled(boolean value) {
		canceled = value;
	}

	public long getTimeout() {
		return timeout;
	}
}

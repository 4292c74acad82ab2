/*
 * Cancellation flag plus a timeout that a spawner reads to bound how long it waits.
 */
package com.alrarix.bbt.barchecker.exec;

public interface IProgressMonitor {
	public boolean isCanceled();

	public void setCanceled(boolean value);
	
	public long getTimeout();
}

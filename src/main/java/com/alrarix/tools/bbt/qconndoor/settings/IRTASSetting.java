package com.alrarix.tools.bbt.qconndoor.settings;

/**
 * Where an RTAS server listens.
 */
public interface IRTASSetting {

	public String getHostname();

	/**
	 * Plain int. No port range is enforced here.
	 */
	public int getPort();
}

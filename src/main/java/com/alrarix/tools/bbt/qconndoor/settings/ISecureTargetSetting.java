package com.alrarix.tools.bbt.qconndoor.settings;

/**
 * Where a secure target listens, the protocol version spoken with it and its device password.
 */
public interface ISecureTargetSetting {

	public String getHostname();

	public int getPort();

	/**
	 * Cast to char in every frame header, so only the low 16 bits are sent.
	 */
	public int getVersion();

	/**
	 * Null when no password is configured.
	 */
	public String getDevicePassword();
}

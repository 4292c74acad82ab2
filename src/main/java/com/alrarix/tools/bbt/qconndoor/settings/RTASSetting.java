package com.alrarix.tools.bbt.qconndoor.settings;

/**
 * Immutable. Neither hostname nor port is validated.
 */
public class RTASSetting implements IRTASSetting {

	private final String hostname;
	private final int port;

	public RTASSetting(String hostname, int port) {
		this.hostname = hostname;
		this.port = port;
	}

	public String getHostname() {
		return hostname;
	}

	public int getPort() {
		return port;
	}
}

package com.alrarix.bbt.qconn;

/**
 * Names a qconn endpoint on a device.
 */
public class QConnDescriptor {

	/** Port qconn listens on when none is given */
	public static final int DEFAULT_PORT = 8000;

	final String name;
	final String host;
	final int port;
	final boolean secure;

	/**
	 * @param port the qconn port, -1 for the default port
	 * @param secure whether the connection goes through the secure target
	 */
	public QConnDescriptor(String name, String host, int port, boolean secure) {
		this.name = name;
		this.host = host;
		// -1 selects DEFAULT_PORT; any other value, including 0 or another negative, is kept as
		// given.
		this.port = (port == -1) ? DEFAULT_PORT : port;
		this.secure = secure;
	}
}

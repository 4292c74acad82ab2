/*
 * Checked exception that carries only a message; the command-line run method swallows it without
 * output.
 */
package com.alrarix.tools.bbt.qconndoor;

@SuppressWarnings("serial")
public class SecureTargetConnectionException extends Exception {

	public SecureTargetConnectionException(String message) {
		super(message);
	}

}

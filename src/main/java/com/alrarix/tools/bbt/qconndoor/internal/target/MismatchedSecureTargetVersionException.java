package com.alrarix.tools.bbt.qconndoor.internal.target;

import com.alrarix.tools.bbt.qconndoor.SecureTargetConnectionException;

/**
 * Thrown when the target answers a hello with the version it expects instead.
 */
@SuppressWarnings("serial")
public class MismatchedSecureTargetVersionException extends SecureTargetConnectionException {

	/**
	 * expectedVersion goes only into the message text. No field keeps it for callers to read back.
	 */
	public MismatchedSecureTargetVersionException(int expectedVersion) {
		super("The target expects version " + expectedVersion);
	}
}

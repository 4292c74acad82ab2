package com.alrarix.tools.bbt.qconndoor;

import com.alrarix.tools.bbt.qconndoor.internal.HRESULT;
import com.alrarix.tools.bbt.qconndoor.internal.target.MismatchedSecureTargetVersionException;

/**
 * A connection to a secure target, as kept by the connection registry.
 */
public interface ISecureTargetConnection {

	/**
	 * The registry records a connection only if this is true once authentication has returned.
	 */
	public boolean isConnected();

	/**
	 * Opens the socket if it is not open yet; true if it is open afterwards.
	 */
	public boolean preConnect();

	/**
	 * Opens the socket if needed and exchanges hellos with the target.
	 */
	public HRESULT connect() throws MismatchedSecureTargetVersionException;

	/**
	 * Ends the session with the target and closes the socket.
	 */
	public HRESULT close();
}

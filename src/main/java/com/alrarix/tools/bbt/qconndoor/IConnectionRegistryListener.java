package com.alrarix.tools.bbt.qconndoor;

/**
 * Told by the connection registry when connections to secure targets are established or closed.
 */
public interface IConnectionRegistryListener {

	/**
	 * Called only for a connection that is still connected once authentication returns.
	 */
	public void connectionEstablished(ISecureTargetConnection connection);

	public void connectionClosed(ISecureTargetConnection connection);
}

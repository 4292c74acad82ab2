package com.alrarix.tools.bbt.qconndoor;

import com.alrarix.tools.bbt.qconndoor.internal.ConnectionRegistry;
import com.alrarix.tools.bbt.qconndoor.internal.target.MismatchedSecureTargetVersionException;
import com.alrarix.tools.bbt.qconndoor.settings.IRTASSetting;
import com.alrarix.tools.bbt.qconndoor.settings.ISecureTargetSetting;

import java.util.Collection;

/**
 * Registry used to maintain connections to secure targets. Users can add
 * listeners to this object to be notified when connections are established or
 * torn down.
 */
public interface IConnectionRegistry {
	/**
	 * Shared registry; every caller goes through this one instance.
	 */
	public static IConnectionRegistry INSTANCE = new ConnectionRegistry();

	// ------------------------------------------------------------------------
	// Connections
	// ------------------------------------------------------------------------

	/**
	 * Get the target connections for all active secure targets that were
	 * previously created by calling createConnectionToTarget().
	 * 
	 * @return all target connections
	 */
	public Collection<ISecureTargetConnection> getTargetConnections();
	
	/**
	 * Looks up the active connection for a target's setting.
	 */
	public ISecureTargetConnection getActiveConnectionForTarget(ISecureTargetSetting setting);

	/**
	 * Step run before createConnectionToTarget(); abortPreConnect() undoes it for the same
	 * setting.
	 */
	public boolean preConnect(ISecureTargetSetting setting, boolean autoInstall);
	/**
	 * Removes the connection left pending by preConnect() and closes its socket. It does nothing
	 * if that setting has no pending connection, for example because createConnectionToTarget()
	 * has already taken it.
	 */
	public void abortPreConnect(ISecureTargetSetting setting);


	/**
	 * Opens a connection and adds it to the registry; the exceptions cover a version mismatch with
	 * the target and a failed connection.
	 */
	public ISecureTargetConnection createConnectionToTarget(
			ISecureTargetSetting setting, byte sshPublicKey[], boolean autoInstall)
			throws MismatchedSecureTargetVersionException, SecureTargetConnectionException;

	/**
	 * Same as above, with the RTAS server setting passed to the connection.
	 */
	public ISecureTargetConnection createConnectionToTarget(
			ISecureTargetSetting setting, byte sshPublicKey[], boolean autoInstall, IRTASSetting rtasSetting)
			throws MismatchedSecureTargetVersionException, SecureTargetConnectionException;

	/**
	 * Close an active connection to a target, and notify all listeners of the connection's
	 * close. Finally, delete the connection from the registry.
	 * 
	 * @param setting
	 *            the setting of the secure target whose connection to close
	 */
	public void closeTargetConnection(ISecureTargetSetting setting);
	
	// ------------------------------------------------------------------------
	// Listeners
	// ------------------------------------------------------------------------

	/**
	 * Register an IConnectionRegistryListener with this registry to receive
	 * when connections to secure targets are established or closed.
	 * 
	 * @param listener
	 *            the listener to add
	 */
	public void addConnectionRegistryListener(IConnectionRegistryListener listener);

	/**
	 * Remove the listener from this registry.
	 * 
	 * @param listener
	 *            the listener to remove
	 */
	public void removeConnectionRegistryListener(IConnectionRegistryListener listener);

	// ------------------------------------------------------------------------
	// Tear down
	// ------------------------------------------------------------------------

	void closeAllConnections();
}

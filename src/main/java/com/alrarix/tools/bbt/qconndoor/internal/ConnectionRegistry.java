package com.alrarix.tools.bbt.qconndoor.internal;

import com.alrarix.tools.bbt.qconndoor.IConnectionRegistry;
import com.alrarix.tools.bbt.qconndoor.IConnectionRegistryListener;
import com.alrarix.tools.bbt.qconndoor.IRTASConnection;
import com.alrarix.tools.bbt.qconndoor.ISecureTargetConnection;
import com.alrarix.tools.bbt.qconndoor.SecureTargetConnectionException;
import com.alrarix.tools.bbt.qconndoor.internal.rtas.LocalRTASConnection;
import com.alrarix.tools.bbt.qconndoor.internal.rtas.RTASSocketConnection;
import com.alrarix.tools.bbt.qconndoor.internal.target.MismatchedSecureTargetVersionException;
import com.alrarix.tools.bbt.qconndoor.internal.target.SecureTargetSocketConnection;
import com.alrarix.tools.bbt.qconndoor.logging.ILog;
import com.alrarix.tools.bbt.qconndoor.settings.IRTASSetting;
import com.alrarix.tools.bbt.qconndoor.settings.ISecureTargetSetting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The maps and the listener list are plain collections with no locking.
 */
public class ConnectionRegistry implements IConnectionRegistry {

	/**
	 * Keyed by setting, so the setting's equals and hashCode decide which connection a lookup
	 * finds.
	 */
	private final Map<ISecureTargetSetting, ISecureTargetConnection> activeConnections = new HashMap<ISecureTargetSetting, ISecureTargetConnection>();
	/**
	 * Sockets opened by preConnect() and not used yet; createConnectionToTarget() or
	 * abortPreConnect() takes each one out.
	 */
	private final Map<ISecureTargetSetting, SecureTargetSocketConnection> preConnected = new HashMap<ISecureTargetSetting, SecureTargetSocketConnection>();
	private final List<IConnectionRegistryListener> listeners = new ArrayList<IConnectionRegistryListener>();

	@Override
	public Collection<ISecureTargetConnection> getTargetConnections() {
		return Collections.unmodifiableCollection(activeConnections.values());
	}

	@Override
	public ISecureTargetConnection getActiveConnectionForTarget(ISecureTargetSetting setting) {
		return activeConnections.get(setting);
	}

	@Override
	public boolean preConnect(ISecureTargetSetting setting, boolean autoInstall) {
		SecureTargetSocketConnection connection = new SecureTargetSocketConnection(setting, autoInstall);
		// Stored before the socket opens, so abortPreConnect() can still close it when
		// preConnect() returns false.
		preConnected.put(setting, connection);
		return connection.preConnect();
	}

	@Override
	public void abortPreConnect(ISecureTargetSetting setting) {
		SecureTargetSocketConnection connection = preConnected.remove(setting);
		if (connection != null) {
			connection.closeSocket();
		}
	}

	@Override
	public ISecureTargetConnection createConnectionToTarget(ISecureTargetSetting setting, byte[] sshPublicKey, boolean autoInstall)
			throws MismatchedSecureTargetVersionException, SecureTargetConnectionException {
		return createConnectionToTarget(setting, sshPublicKey, autoInstall, null);
	}

	/**
	 * Connects at the setting's version (a target expecting another one ends in
	 * MismatchedSecureTargetVersionException); authenticates through the RTAS server of rtasSetting,
	 * or a local key pair if there is none. With autoInstall the connection is kept alive here until the target ends it.
	 */
	@Override
	public ISecureTargetConnection createConnectionToTarget(ISecureTargetSetting setting, byte[] sshPublicKey, boolean autoInstall,
			IRTASSetting rtasSetting) throws MismatchedSecureTargetVersionException, SecureTargetConnectionException {
		// Reuses the socket preConnect() opened for this setting, if there is one, and always
		// takes it out of the pending map.
		SecureTargetSocketConnection connection = preConnected.remove(setting);
		if (connection == null) {
			connection = new SecureTargetSocketConnection(setting, autoInstall);
		}
		HRESULT result;
		try {
			result = connection.connect();
		} catch (MismatchedSecureTargetVersionException e) {
			ILog.INSTANCE.log(ILog.LoggingLevel.ERROR, "Unable to connect to target " + setting.getHostname() + ":"
					+ setting.getPort() + " at version " + setting.getVersion() + ": " + e.getMessage());
			throw e;
		}
		if (result != HRESULT.OK) {
			throw fail(connection, "Unable to connect to target " + setting.getHostname() + ":" + setting.getPort());
		}
		IRTASConnection rtasConnection = rtasSetting == null ? new LocalRTASConnection() : new RTASSocketConnection(rtasSetting);
		if (rtasConnection.connect() != HRESULT.OK) {
			rtasConnection.close();
			throw fail(connection, "Unable to connect to the RTAS server.");
		}
		result = connection.authenticate(rtasConnection, sshPublicKey);
		// The RTAS connection is only needed while authenticating, so it is closed whatever the
		// result.
		rtasConnection.close();
		if (result != HRESULT.OK) {
			throw fail(connection, "Unable to authenticate with target " + setting.getHostname() + ":" + setting.getPort());
		}
		// An auto-managed connection is only back here once its session has ended.
		if (connection.isConnected()) {
			activeConnections.put(setting, connection);
			for (IConnectionRegistryListener listener : listeners) {
				listener.connectionEstablished(connection);
			}
		}
		// Returned even when it was not registered because it is no longer connected.
		return connection;
	}

	/**
	 * Closes the socket and logs the message; the caller throws the exception that is returned.
	 */
	private SecureTargetConnectionException fail(SecureTargetSocketConnection connection, String message) {
		connection.closeSocket();
		ILog.INSTANCE.log(ILog.LoggingLevel.ERROR, message);
		return new SecureTargetConnectionException(message);
	}

	@Override
	public void closeTargetConnection(ISecureTargetSetting setting) {
		// Removed before closing, so listeners no longer find the connection in
		// getTargetConnections().
		ISecureTargetConnection connection = activeConnections.remove(setting);
		if (connection != null) {
			connection.close();
			for (IConnectionRegistryListener listener : listeners) {
				listener.connectionClosed(connection);
			}
		}
	}

	@Override
	public void addConnectionRegistryListener(IConnectionRegistryListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeConnectionRegistryListener(IConnectionRegistryListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void closeAllConnections() {
		// Iterates over a copy of the keys, since closeTargetConnection() removes entries from the
		// map.
		for (ISecureTargetSetting setting : new ArrayList<ISecureTargetSetting>(activeConnections.keySet())) {
			closeTargetConnection(setting);
		}
	}
}

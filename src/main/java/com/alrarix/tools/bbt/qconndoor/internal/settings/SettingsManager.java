package com.alrarix.tools.bbt.qconndoor.internal.settings;

import com.alrarix.tools.bbt.qconndoor.IConnectionRegistry;
import com.alrarix.tools.bbt.qconndoor.IRTASCredentials;
import com.alrarix.tools.bbt.qconndoor.settings.IRTASSetting;
import com.alrarix.tools.bbt.qconndoor.settings.ISecureTargetSetting;
import com.alrarix.tools.bbt.qconndoor.settings.ISettingsManager;
import com.alrarix.tools.bbt.qconndoor.settings.RTASSetting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SettingsManager implements ISettingsManager {

	/**
	 * <p>
	 * Gets a list of all the RTAS servers configured.
	 * </p>
	 * 
	 * @return an unmodifiable List<RTASSettings> instance.
	 */
	public Collection<IRTASSetting> getRTASSettings() {
		// This is a live view, not a snapshot, so later changes to the list show through it.
		return java.util.Collections.unmodifiableList(this.rtasSettings);
	}

	/**
	 * <p>
	 * Gets a list of all the target devices configured.
	 * </p>
	 * 
	 * @return an unmodifiable List<TargetSettings> instance.
	 */
	public Collection<ISecureTargetSetting> getTargetSettings() {
		return java.util.Collections.unmodifiableList(targetSettings);
	}

	/**
	 * <p>
	 * Adds an RTAS server setting for the given host and port to the list of
	 * configured servers.
	 * </p>
	 * 
	 * @return the newly added setting.
	 */
	public IRTASSetting addRTASSetting(String hostname, int port) {
		RTASSetting result = new RTASSetting(hostname, port);
		this.rtasSettings.add(result);
		return result;
	}

	public void removeRTASSetting(IRTASSetting setting) {
		this.rtasSettings.remove(setting);
	}

	/**
	 * <p>
	 * Adds a target setting built from the given values to the list of
	 * configured targets.
	 * </p>
	 * 
	 * @return the newly added setting.
	 */
	public ISecureTargetSetting addTargetSetting(String hostname, int port,int version, String devicePassword, boolean authenticateAsRoot) {
		TargetSetting result = new TargetSetting(hostname, port, version,devicePassword, authenticateAsRoot);
		this.targetSettings.add(result);
		return result;
	}

	public void removeTargetSetting(ISecureTargetSetting setting) {
		// The target's connection is closed before its setting is removed.
		IConnectionRegistry.INSTANCE.closeTargetConnection(setting);
		this.targetSettings.remove(setting);
	}

	/**
	 * This moves the setting one place toward the end. With [A, B, C], lowering B gives [A, C, B];
	 * the last entry or an absent one leaves the list unchanged.
	 */
	public void decreaseServerPriority(IRTASSetting setting) {
		int index = this.rtasSettings.indexOf(setting);
		if (index != -1 && index < this.rtasSettings.size() - 1) {
			this.rtasSettings.remove(index);
			this.rtasSettings.add(index + 1, setting);
		}
	}

	/**
	 * This moves the setting one place toward the front. An entry at index 0 or an absent one (-1)
	 * leaves the list unchanged.
	 */
	public void increaseServerPriority(IRTASSetting setting) {
		int index = this.rtasSettings.indexOf(setting);
		if (index > 0) {
			this.rtasSettings.remove(index);
			this.rtasSettings.add(index - 1, setting);
		}
	}

	public int getServerPriority(IRTASSetting setting) {
		// Priority is one-based: the first server is 1, and an absent setting gives 0.
		return this.rtasSettings.indexOf(setting) + 1;
	}
	
	/**
	 * The copy has its own lists holding the same setting objects, so adding, removing or
	 * reordering in the copy leaves this manager unchanged until update() is called.
	 */
	public ISettingsManager getWorkingCopy() {
		return new SettingsManager(rtasSettings, targetSettings);
	}
	
	/**
	 * Both lists are replaced wholesale; clearing first means no entries are doubled.
	 */
	public void update(ISettingsManager workingCopy) {
		rtasSettings.clear();
		targetSettings.clear();
		rtasSettings.addAll(workingCopy.getRTASSettings());
		targetSettings.addAll(workingCopy.getTargetSettings());
		
	}
	
	private SettingsManager(List<IRTASSetting> rtasSettings, List<ISecureTargetSetting> targetSettings) {
		this();
	
		this.rtasSettings.addAll(rtasSettings);
		this.targetSettings.addAll(targetSettings);
	}

	public SettingsManager() {
		super();
	}
	private final List<IRTASSetting> rtasSettings = new ArrayList<IRTASSetting>();
	private final List<ISecureTargetSetting> targetSettings = new ArrayList<ISecureTargetSetting>();
	private static final String RTAS_HOSTNAME_PREFERENCE_PREFIX = "rtasHostname_";
	private static final String RTAS_PORT_PREFERENCE_PREFIX = "rtasPort_";

	@Override
	public void loadSettings() {
		
	}

	@Override
	public void saveSettings() {
		
	}

	@Override
	public void saveCredentials(IRTASSetting setting,
			IRTASCredentials rtasCredentials) {
		
	}

	@Override
	public IRTASCredentials getSavedCredentials(IRTASSetting setting) {
		return null;
	}
}

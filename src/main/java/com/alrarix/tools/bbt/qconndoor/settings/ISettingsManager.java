package com.alrarix.tools.bbt.qconndoor.settings;

import com.alrarix.tools.bbt.qconndoor.IRTASCredentials;

import java.util.Collection;

/**
 * The configured RTAS servers and secure targets.
 */
public interface ISettingsManager {

	public Collection<IRTASSetting> getRTASSettings();

	public Collection<ISecureTargetSetting> getTargetSettings();

	public IRTASSetting addRTASSetting(String hostname, int port);

	public void removeRTASSetting(IRTASSetting setting);

	/**
	 * authenticateAsRoot is taken here, but ISecureTargetSetting has no getter for it.
	 */
	public ISecureTargetSetting addTargetSetting(String hostname, int port, int version, String devicePassword, boolean authenticateAsRoot);

	public void removeTargetSetting(ISecureTargetSetting setting);

	public void decreaseServerPriority(IRTASSetting setting);

	public void increaseServerPriority(IRTASSetting setting);

	public int getServerPriority(IRTASSetting setting);

	public ISettingsManager getWorkingCopy();

	public void update(ISettingsManager workingCopy);

	public void loadSettings();

	public void saveSettings();

	public void saveCredentials(IRTASSetting setting, IRTASCredentials rtasCredentials);

	public IRTASCredentials getSavedCredentials(IRTASSetting setting);
}

/*
 * Keeps RTAS credentials in memory, one entry per setting, through a shared default instance
 * exposed as INSTANCE.
 */
package com.alrarix.tools.bbt.qconndoor;

import com.alrarix.tools.bbt.qconndoor.settings.IRTASSetting;

import java.util.HashMap;
import java.util.Map;

public interface IRTASCredentialsProviderRegistry {
	public static IRTASCredentialsProviderRegistry INSTANCE = new Impl();

	/**
	 * Returns credentials for the given setting and attempt number.
	 * 
	 * May return null if there are no credentials available.
	 */
	public IRTASCredentials getCredentials(IRTASSetting setting, int attempt);

	public void setCredentials(IRTASSetting setting, IRTASCredentials credentials);
	 class Impl implements IRTASCredentialsProviderRegistry {
		private Map<IRTASSetting, IRTASCredentials> settingsToCredentials = new HashMap<IRTASSetting, IRTASCredentials>();
	
		@Override
		public IRTASCredentials getCredentials(IRTASSetting setting, int attempt) {
			// The attempt number is ignored, so each attempt gets the same stored credentials, or
			// null when none were set. Lookup depends on IRTASSetting's equals and hashCode.
			return settingsToCredentials.get(setting);
		}

		@Override
		public void setCredentials(IRTASSetting setting, IRTASCredentials credentials) {
			// Storing again for an equal setting replaces the earlier credentials.
			settingsToCredentials.put(setting, credentials);
		}		
	}
}

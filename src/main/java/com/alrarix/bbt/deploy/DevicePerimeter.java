package com.alrarix.bbt.deploy;

/**
 * Perimeter (personal or work space) of the device an application is
 * installed into; it decides where the application's files are on the device.
 */
public enum DevicePerimeter {
	/**
	 * Both perimeters use the same folder. Only WORK changes the application's folder name, by
	 * appending ".enterprise".
	 */
	PERSONAL("apps", ""), //$NON-NLS-1$ //$NON-NLS-2$
	WORK("apps", ".enterprise"); //$NON-NLS-1$ //$NON-NLS-2$

	private final String appFolder;
	private final String appNamePostfix;

	DevicePerimeter(String appFolder, String appNamePostfix) {
		this.appFolder = appFolder;
		this.appNamePostfix = appNamePostfix;
	}

	/** @return the device folder (no leading or trailing '/') holding the installed applications */
	public String getAppFolder() {
		return appFolder;
	}

	/** @return the text appended to an application's folder name */
	public String getAppNamePostfix() {
		return appNamePostfix;
	}
}

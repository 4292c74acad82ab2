/*
 * Names the two BAR package kinds, each holding an entry-point type and an assets folder. The
 * two-argument constructor reuses the assets folder as the icon folder, so both constants have
 * matching folders. The switch methods pick, per constant, where a descriptor is found.
 */
package com.alrarix.bbt.packager;

import com.alrarix.bbt.xml.AppDescriptorXml;

import java.util.Map;

public enum BARPackageType {

	AIR("Qnx/Air", "air/"), //$NON-NLS-1$ //$NON-NLS-2$
	NATIVE("Qnx/Elf", "native/"); //$NON-NLS-1$ //$NON-NLS-2$

	private final String entryPointType;
	private final String assetsFolder;
	private final String iconFolder;

	private BARPackageType(final String entryPointType, final String assetsFolder) {
		this(entryPointType, assetsFolder, assetsFolder);
	}

	private BARPackageType(final String entryPointType, final String assetsFolder, final String iconFolder) {
		this.entryPointType = entryPointType;
		this.assetsFolder = assetsFolder;
		this.iconFolder = iconFolder;
	}

	public String getEntryPointType() {
		return entryPointType;
	}

	/**
	 * For example, NATIVE gives "Qnx/ElfDebug".
	 */
	public String getDebugEntryPointType() {
		return getEntryPointType() + "Debug"; //$NON-NLS-1$
	}

	public String getEntryPoint(final AppDescriptorXml descriptor) {
		switch (this) {
		case AIR:
			// AIR takes the descriptor file and NATIVE the filename, each under app/ and its own
			// folder.
			return "app/air/" + descriptor.getDescriptorFile(); //$NON-NLS-1$
		case NATIVE:
			return "app/native/" + descriptor.getFilename(); //$NON-NLS-1$
		default:
			throw new Error("Impossible condition: unknown instance of the enum."); //$NON-NLS-1$
		}
	}

	public String getAssetsFolder() {
		return assetsFolder;
	}

	public String getIconFolder() {
		return iconFolder;
	}

	/**
	 * AIR looks up blackberry-tablet.xml in sources, giving null if it is absent, while NATIVE
	 * returns the given descriptor unchanged.
	 */
	public <T> T getQNXApplicationDescriptorExtension(final Map<String, T> sources, final T desc) {
		switch (this) {
		case AIR:
			return sources.get("blackberry-tablet.xml"); //$NON-NLS-1$
		case NATIVE:
			return desc;
		default:
			throw new Error("Impossible condition: unknown instance of the enum."); //$NON-NLS-1$
		}
	}

}

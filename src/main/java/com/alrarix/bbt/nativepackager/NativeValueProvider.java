/*
 * Value provider for native packages. It adds "run_native" to system permissions and reads entry
 * point paths and types from qnxDescriptor. Types fall back to "Qnx/Elf" when none is defined or
 * the lookup throws. Non-public assets are mapped to the "native/" folder.
 */
package com.alrarix.bbt.nativepackager;

import com.alrarix.bbt.packager.BbtBarValueProvider;

import java.util.Collection;

public class NativeValueProvider extends BbtBarValueProvider {
	
	@Override
	public Collection<String> getPermissions(boolean user, boolean system,
			String entryPointId) {
		Collection<String> perms = super.getPermissions(user, system, entryPointId);
		if (system) perms.add("run_native"); //$NON-NLS-1$
		return perms; 
	}

	@Override
	public String getEntryPointPath(String entryPointId) {
		return qnxDescriptor.getEntryPointPath(entryPointId);
	}

	@Override
	public String getAssetsFolder(boolean isPublic) {
		if (isPublic) return super.getAssetsFolder(isPublic);
		return "native/"; //$NON-NLS-1$
	}

	@Override
	public String getEntryPointType(String entryPointId) {
		try {
			String entryType = qnxDescriptor.getEntryPointType(entryPointId);
			// An empty or null type counts as undefined and falls through to the default.
			if (entryType != null && entryType.length() > 0)
				return entryType;
		}catch(IllegalArgumentException e) {
			// no defined entry type
		}
		return "Qnx/Elf"; //$NON-NLS-1$
	}
}

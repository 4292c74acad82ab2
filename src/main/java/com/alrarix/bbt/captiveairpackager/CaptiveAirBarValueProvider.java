/*
 * Configures a packaged AIR application to start through the native launcher asset "native/adl" as
 * a Qnx/Elf entry point. The launcher arguments point it at the runtime and at the real entry
 * point.
 */
package com.alrarix.bbt.captiveairpackager;

import com.alrarix.bbt.airpackager.AirBarValueProvider;
import com.alrarix.bbt.packager.Asset;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CaptiveAirBarValueProvider extends AirBarValueProvider {

	@Override
	public String getEntryPointType(String entryPointId) {
		return "Qnx/Elf";
	}

	@Override
	public String getEntryPointPath(String entryPointId) {
		return "native/adl";
	}
	
	
	@Override
	public boolean isEntryPointAnAsset() {
		return true;
	}
	
	@Override
	public Collection<String> getPermissions(boolean user, boolean system, String entryPointId) {
		Collection<String> perms = super.getPermissions(user, system, entryPointId);
		// run_native is added only when system permissions are requested.
		if (system)
			perms.add("run_native");
		return perms;
	}
	
	@Override
	public List<String> getArguments(String entryPointId) {
		ArrayList<String> list = new ArrayList<String>();
		list.add("-runtime");
		list.add(APP_LINK + getAssetsFolder(false) +  "native/runtimeSDK");
		// If there is a public asset with same name, assume public path
		String path = super.getEntryPointPath(entryPointId);
		Asset asset = findAsset(path);
		list.add(APP_LINK + getAssetsFolder(asset != null && asset.isPublic()) + path);
		if (isDebug())
			list.add("-debug");
		return list;
	}
	

}

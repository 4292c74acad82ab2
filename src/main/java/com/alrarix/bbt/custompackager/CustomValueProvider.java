/*
 * Supplies manifest values for custom packages, taking the package type, entry point type and
 * entry point URI from the QNX descriptor. The entry point is not treated as an asset.
 */
package com.alrarix.bbt.custompackager;

import com.garrobex.tools.bar.PackageType;
import com.alrarix.bbt.packager.BbtBarValueProvider;

public class CustomValueProvider extends BbtBarValueProvider {

	@Override
	public PackageType getPackageType() {
		PackageType type = qnxDescriptor.getPackageType();
		// A descriptor without a package type defaults to APPLICATION.
		if( type == null ) {
			type = PackageType.APPLICATION;
		}

		return type;
	}

	@Override
	public boolean isEntryPointAnAsset() {
		return false;
	}

	@Override
	public String getEntryPointPath(String entryPointId) {
		return qnxDescriptor.getUri(entryPointId);
	}

	@Override
	public String getAssetsFolder(boolean isPublic) {
		// Public assets use the inherited folder, while private assets always go under "assets/".
		if(isPublic){
			return super.getAssetsFolder(isPublic);
		}
		return "assets/";
	}
	@Override
	public String getEntryPointType(String entryPointId) {
		return qnxDescriptor.getEntryPointType(entryPointId);
	}
}

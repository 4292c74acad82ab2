/*
 * Supplies URI-based packaging values. Entry points are not assets: their path is the URI that the
 * QNX descriptor gives for the entry point id, and their type is always Qnx/Uri.
 */
package com.alrarix.bbt.uripackager;

import com.alrarix.bbt.packager.BbtBarValueProvider;

public class UriValueProvider extends BbtBarValueProvider {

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
        if (isPublic) {
            return super.getAssetsFolder(isPublic);
        }
        // Non-public assets go under uri/, while public assets keep the inherited folder.
        return "uri/";
    }

    /**
     * Overrides Bar Packaging path to return Qnx URI command
     * @param entryPointId ignored
     */
    @Override
    public String getEntryPointType(String entryPointId) {
        return "Qnx/Uri";
    }

}

// Stand-in for the outside BAR archive and manifest library: a BAR archive being built or read.
package com.garrobex.tools.bar;

import java.io.File;
import java.io.IOException;

public interface IBar
{
	/** @return the manifest from META-INF/MANIFEST.MF, or null */
	IManifest getManifest();

	IAsset getAssetFolderRoot();

	void setName(String name);

	/**
	 * Writes the BAR file, after adding an Archive-Asset section with digest for each file if updateAssets is set.
	 *
	 * @return the manifest's validation messages
	 */
	IResultSet writeBarFile(File file, boolean updateAssets, boolean useCompression, IRuleSet ruleSet) throws IOException;
}

/*
 * Checks asset paths listed in a manifest attribute value and reports problems as warnings rather
 * than failing. The provider supplies the private and public assets folder prefixes, and userFiles
 * maps asset-relative paths to the files being packaged.
 */
package com.alrarix.bbt.bar.validation;

import com.alrarix.bbt.packager.IBarManifestValueProvider;
import com.alrarix.bbt.packager.Messages;
import com.alrarix.bbt.packager.SourceFile;

import java.util.Map;

public class AssetAttributeValidator extends ChainValidator
		implements IAttributeValidator {
	private Map<String, SourceFile> userFiles;

	private IBarManifestValueProvider provider;

	public AssetAttributeValidator(IBarManifestValueProvider provider,
			Map<String, SourceFile> userFiles) {
		this.userFiles = userFiles;
		this.provider = provider;
	}

	@Override
	public boolean validate(String att, String value) {
		// With no user file map, nothing is checked. Otherwise the value is split on ':', and
		// everything up to and including the first '}' is dropped from each piece. For example,
		// "{dir}icon.png:a.png" yields "icon.png" and "a.png". A piece without '}' is kept whole,
		// because indexOf returns -1 and start becomes 0. The result is always true, so problems
		// surface only through the warnings.
		if (userFiles != null) {
			String[] files = value.split(":");
			for (int i = 0; i < files.length; i++) {
				String file = files[i];
				// skip destination
				int start = file.indexOf("}") + 1;
				file = file.substring(start);
				if (file.length() > 0)
					validateAssetAttribute(att, file);
			}
		}
		return true;
	}

	protected void validateAssetAttribute(String att, String value) {

		// Cannot be absolute or contain '\', ':', ';'
		if (value.startsWith("/")) { //$NON-NLS-1$
			validationWarning(Messages.getString(
					"AttributeValidator.AbsolutePath", att, value)); //$NON-NLS-1$
		}
		if (value.contains("\\") || value.contains(":") //$NON-NLS-1$//$NON-NLS-2$
				|| value.contains(";")) { //$NON-NLS-1$
			validationWarning(Messages.getString(
					"AttributeValidator.InvalidFileCharset", //$NON-NLS-1$
					att, value));
		}

		if (value.length() > 255) {
			validationWarning(Messages
					.getString("AttributeValidator.TooLong", //$NON-NLS-1$
							att, value, Integer.valueOf(255)));
		}

		String assetsFolder = provider.getAssetsFolder(false);
		String assetsPublicFolder = provider.getAssetsFolder(true);
		// Only one prefix is stripped, and the private assets folder is tried first, so the lookup
		// key is relative to whichever assets folder matched.
		if (value.startsWith(assetsFolder)) {
			value = value.substring(assetsFolder.length());
		} else if (value.startsWith(assetsPublicFolder)) {
			value = value.substring(assetsPublicFolder.length());
		}
		SourceFile file = userFiles.get(value);
		// A missing map entry and an entry whose file is absent on disk get different warnings.
		if (file == null
				// the default icon is allowed without a matching user file
				&& !value.equals("blackberry-tablet-default-icon.png")) {
			validationWarning(Messages.getString(
					"AttributeValidator.CannotBeFound", att, value)); //$NON-NLS-1$
		} else if (file != null && !file.getFile().exists()) {
			validationWarning(Messages.getString(
					"AttributeValidator.DoesNotExist", att, file)); //$NON-NLS-1$
		}
	}
}

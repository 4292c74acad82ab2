package com.alrarix.bbt.packager;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the packager tools, read from messages.properties beside this class.
 */
public class Messages {
	private static final String BUNDLE_NAME = "com.alrarix.bbt.packager.messages"; //$NON-NLS-1$

	/**
	 * The bundle is loaded once, when the class is initialised. If it is missing, the class itself
	 * fails to load.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	/**
	 * The raw text, placeholders left as they are.
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key comes back as "!key!", so the gap shows in the output instead of
			// causing a failure.
			return '!' + key + '!';
		}
	}

	/**
	 * The text with its {0}, {1}... placeholders filled from args.
	 */
	public static String getString(String key, Object... args) {
		// MessageFormat treats single quotes as escapes, so a literal apostrophe in a text must be
		// written twice.
		return MessageFormat.format(getString(key), args);
	}
}

package com.alrarix.bbt.deploy;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages of the deploy tool, read from messages.properties beside this class.
 */
public class Messages {
	private static final String BUNDLE_NAME = "com.alrarix.bbt.deploy.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	/** @return the message pattern of <code>key</code>, not formatted */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key returns the key wrapped in '!' instead of throwing, so the gap shows
			// in the output.
			return '!' + key + '!';
		}
	}

	/** @return the message of <code>key</code> formatted with <code>args</code> */
	public static String getString(String key, Object... args) {
		// The pattern goes through MessageFormat, so single quotes in a message act as quoting and
		// braces mark arguments.
		return MessageFormat.format(getString(key), args);
	}
}

package com.alrarix.bbt.bar.validation;

import java.util.regex.Pattern;

/**
 * Characters an attribute value may hold: any text, an identifier or a dotted package name.
 */
public enum Alphabet {
	LOCCHAR(".*"),
	IDENT("[a-zA-Z_][a-zA-Z0-9_]*"),
	PACKAGE("[a-zA-Z_][a-zA-Z0-9_.]*");

	private Pattern pattern;

	private Alphabet(String pattern) {
		this.pattern = Pattern.compile(pattern);
	}

	public Pattern getPattern() {
		return pattern;
	}
}

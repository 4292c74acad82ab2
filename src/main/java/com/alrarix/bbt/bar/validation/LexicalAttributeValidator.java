package com.alrarix.bbt.bar.validation;

import com.alrarix.bbt.bar.AttributeValidator.Alphabet;

import java.util.Collection;

/**
 * Checks emptiness, length and alphabet of a value, throwing IllegalArgumentException on the first
 * failure, then hands the value to the next validator, if any.
 */
public class LexicalAttributeValidator extends ChainValidator {
	private final boolean canBeEmpty;
	private final int maxChar;
	private final Alphabet alpha;
	private final ChainValidator next;

	public LexicalAttributeValidator(boolean canBeEmpty, int maxChar, Alphabet alpha, ChainValidator next) {
		this.canBeEmpty = canBeEmpty;
		this.maxChar = maxChar;
		this.alpha = alpha;
		this.next = next;
	}

	public boolean validate(String att, String value) {
		// A null or whitespace-only value counts as empty. An allowed empty value skips the length
		// and alphabet checks but is still passed to next.
		if (value == null || value.trim().length() == 0) {
			if (!canBeEmpty) {
				throw new IllegalArgumentException(att + " cannot be empty");
			}
		} else {
			// The limit applies to the untrimmed value, so surrounding spaces count toward it.
			if (value.length() > maxChar) {
				throw new IllegalArgumentException(att + " exceeds " + maxChar + " chars");
			}
			if (!alpha.getPattern().matcher(value).matches()) {
				throw new IllegalArgumentException(att + " has invalid characters or syntax: " + value);
			}
		}
		return next == null || next.validate(att, value);
	}

	/**
	 * Only next's warnings are returned, or null when there is no next.
	 */
	@Override
	public Collection<IllegalArgumentException> getWarnings() {
		return next == null ? null : next.getWarnings();
	}
}

package com.alrarix.bbt.bar;

import java.util.Base64;

/**
 * Base64 for manifest values: digests and ids go on one manifest line, so no line breaks.
 */
public class BARBase64 {

	public static String encodeBytes(byte[] bytes) {
		// The basic encoder inserts no line breaks; a 64-byte SHA-512 digest encodes to 88
		// characters.
		return Base64.getEncoder().encodeToString(bytes);
	}
}

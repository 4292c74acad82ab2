package com.alrarix.tools.bbt.qconndoor.internal.utils;

/**
 * Reads the protocol's unsigned big-endian fields.
 */
public class ByteArrayUtil {

	public static char unsignedShortAsChar(short value) {
		return (char) value;
	}

	public static long unsignedIntAsLong(int value) {
		return value & 0xFFFFFFFFL;
	}
}

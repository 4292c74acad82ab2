package com.alrarix.tools.bbt.qconndoor.internal.utils;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Reads the protocol's unsigned big-endian fields.
 */
public class ByteArrayUtil {

	public static char unsignedShortAsChar(short value) {
		// Keeps all 16 bits, e.g. (short)-1 gives 65535.
		return (char) value;
	}

	public static long unsignedIntAsLong(int value) {
		// Keeps the low 32 bits, e.g. -1 gives 4294967295.
		return value & 0xFFFFFFFFL;
	}

	/**
	 * Reads one frame, which starts with its length, into data: the whole frame, or its first maxLen
	 * bytes. A stream that ends before then throws EOFException.
	 */
	public static void readFrame(DataInputStream in, byte[] data, int maxLen) throws IOException {
		in.readFully(data, 0, 2);
		int length = unsignedShortAsChar(ByteBuffer.wrap(data).getShort());
		// The total read is between 2 and maxLen and includes the length bytes. E.g. length 10
		// with maxLen 6 reads 4 more bytes.
		in.readFully(data, 2, Math.max(2, Math.min(maxLen, length)) - 2);
	}
}

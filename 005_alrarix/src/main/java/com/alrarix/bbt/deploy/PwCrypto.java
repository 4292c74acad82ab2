package com.alrarix.bbt.deploy;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Answer to the device's login challenge: the password hashed with the
 * algorithm, salt and rounds the device asks for, then with the challenge,
 * hex encoded.
 */
public class PwCrypto {
	private static final int ALGORITHM_SHA1_V1 = 0;
	private static final int ALGORITHM_SHA1_V2 = 1;
	private static final int ALGORITHM_SHA512_V2 = 2;

	private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray(); //$NON-NLS-1$

	/**
	 * @param password device password
	 * @param algorithm hashing algorithm identifier
	 * @param salt hex encoded salt, as the login XML carries it
	 * @param icount number of hashing rounds
	 * @param challenge hex encoded challenge, as the login XML carries it
	 * @return the hex encoded answer
	 */
	public static String hashAndEncode(String password, int algorithm,
			String salt, int icount, String challenge)
			throws NoSuchAlgorithmException {
		byte[] saltBytes = hexDecode(salt);
		byte[] challengeBytes = hexDecode(challenge);
		byte[] hash = hash(algorithm, saltBytes, icount, password.getBytes());
		if (challengeBytes.length > 0) {
			ByteBuffer buf = ByteBuffer.allocate(challengeBytes.length + hash.length);
			buf.put(challengeBytes);
			buf.put(hash);
			hash = hash(algorithm, saltBytes, icount, buf.array());
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : hash) {
			sb.append(HEX_CHARS[(b & 0xF0) >>> 4]).append(HEX_CHARS[b & 0x0F]);
		}
		return sb.toString();
	}

	private static byte[] hash(int algorithm, byte[] salt, int icount,
			byte[] data) throws NoSuchAlgorithmException {
		if (algorithm == ALGORITHM_SHA1_V1) {
			return MessageDigest.getInstance("SHA-1").digest(data); //$NON-NLS-1$
		}
		MessageDigest md = algorithm == ALGORITHM_SHA1_V2 ? MessageDigest
				.getInstance("SHA-1") : algorithm == ALGORITHM_SHA512_V2 //$NON-NLS-1$
				? MessageDigest.getInstance("SHA-512") : null; //$NON-NLS-1$
		int count = 0;
		do {
			ByteBuffer buf = ByteBuffer.allocate(4 + salt.length + data.length);
			buf.order(ByteOrder.LITTLE_ENDIAN);
			buf.putInt(count);
			buf.put(salt);
			buf.put(data);
			if (md != null) {
				data = md.digest(buf.array());
			}
		} while (++count < icount);
		return data;
	}

	private static byte[] hexDecode(String hex) {
		if (hex == null) {
			return new byte[0];
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}

package com.alrarix.bbt.deploy;

import com.alrarix.tools.bbt.qconndoor.internal.target.outgoing.SecureTargetAuthenticate;

import java.security.NoSuchAlgorithmException;

/**
 * Answer to the device's login challenge: the same hash as the secure target's
 * password check, taking salt and challenge as the hex text the login XML
 * carries.
 */
public class PwCrypto {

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
		return SecureTargetAuthenticate.hashAndEncode(password, algorithm,
				hexDecode(salt), icount, hexDecode(challenge));
	}

	private static byte[] hexDecode(String hex) {
		// A null value hashes as an empty byte array.
		if (hex == null) {
			return new byte[0];
		}
		// Every two hex digits give one byte, so "0aff" gives 0x0A and 0xFF. An odd last digit is
		// dropped, and a non-hex digit throws NumberFormatException.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}

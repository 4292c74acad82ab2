package com.alrarix.tools.bbt.qconndoor.internal.challenge;

/**
 * A secure target's challenge, encrypted for the RTAS connection's public key.
 */
public class EncryptionChallenge {

	/**
	 * Kept as given, not copied; the getter returns this same array.
	 */
	private final byte[] encryptedChallenge;

	public EncryptionChallenge(byte[] encryptedChallenge) {
		this.encryptedChallenge = encryptedChallenge;
	}

	public byte[] getEncryptedChallenge() {
		return encryptedChallenge;
	}
}

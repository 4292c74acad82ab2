package com.alrarix.tools.bbt.qconndoor.internal.target.incoming;

/**
 * Frame 4: the target's challenge, encrypted for the public key sent in the challenge request.
 */
public class SecureTargetEncryptedChallengeResponse extends SecureTargetIncomingFrame
{
	/**
	 * Kept and returned as the same array, without copying. Decrypting it is left to the caller.
	 */
	private final byte[] encryptedChallengeResponse;

	public SecureTargetEncryptedChallengeResponse(byte[] data, char version, char code, byte[] encryptedChallengeResponse)
	{
		super(data, version, code);
		this.encryptedChallengeResponse = encryptedChallengeResponse;
	}

	public byte[] getEncryptedChallengeResponse()
	{
		return encryptedChallengeResponse;
	}
}

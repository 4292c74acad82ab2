package com.alrarix.tools.bbt.qconndoor.internal.target.outgoing;

import com.alrarix.tools.bbt.qconndoor.settings.ISecureTargetSetting;

/**
 * Asks the target for a challenge encrypted for the given public key (X.509 encoded).
 */
public class SecureTargetChallengeRequest extends SecureTargetOutgoingFrame
{
	private final byte[] publicKey;

	public SecureTargetChallengeRequest(ISecureTargetSetting settings, byte[] publicKey)
	{
		// Code 3. The key bytes are the whole payload, sent unencrypted and uncopied.
		super((char)settings.getVersion(), (char)3);
		this.publicKey = publicKey;
	}

	@Override
	public byte[] getPayload()
	{
		return publicKey;
	}
}

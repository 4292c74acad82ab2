package com.alrarix.tools.bbt.qconndoor.internal.target.outgoing;

import com.alrarix.tools.bbt.qconndoor.settings.ISecureTargetSetting;

/**
 * Sends the ssh public key to install on the target, encrypted with the session key.
 */
public class SecureTargetSendSSHKey extends SecureTargetEncryptedOutgoingFrame
{
	private final byte[] key;

	public SecureTargetSendSSHKey(ISecureTargetSetting settings, byte[] key, byte[] sessionKey)
	{
		// Code 11. The key bytes are the whole plaintext, unprefixed, so their length appears only
		// in the encrypted header.
		super((char)settings.getVersion(), (char)11, sessionKey);
		this.key = key;
	}

	@Override
	public byte[] getPlaintextPayload()
	{
		return key;
	}
}

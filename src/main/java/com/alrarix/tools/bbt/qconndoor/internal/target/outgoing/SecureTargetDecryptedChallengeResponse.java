package com.alrarix.tools.bbt.qconndoor.internal.target.outgoing;

import com.alrarix.tools.bbt.qconndoor.settings.ISecureTargetSetting;

import java.nio.ByteBuffer;

/**
 * Returns the decrypted challenge (length-prefixed) and its signature, encrypted with the
 * session key the challenge carried.
 */
public class SecureTargetDecryptedChallengeResponse extends SecureTargetEncryptedOutgoingFrame
{
	private final byte[] decryptedBlob;
	private final byte[] blobSignature;

	public SecureTargetDecryptedChallengeResponse(ISecureTargetSetting settings, byte[] decryptedBlob, byte[] blobSignature, byte[] sessionKey)
	{
		super((char)settings.getVersion(), (char)5, sessionKey);
		this.decryptedBlob = decryptedBlob;
		this.blobSignature = blobSignature;
	}

	@Override
	public byte[] getPlaintextPayload()
	{
		// Only the blob is length-prefixed. The signature runs to the end of the plaintext. E.g. a
		// 16-byte blob and a 256-byte signature give 2 + 16 + 256 = 274 bytes.
		ByteBuffer buf = ByteBuffer.allocate(2 + decryptedBlob.length + blobSignature.length);
		buf.putShort((short)decryptedBlob.length);
		buf.put(decryptedBlob);
		buf.put(blobSignature);
		return buf.array();
	}
}

package com.alrarix.tools.bbt.qconndoor.internal.rtas.incoming;

import com.alrarix.tools.bbt.qconndoor.internal.utils.ByteArrayUtil;

import java.nio.ByteBuffer;

/**
 * A decrypted challenge and the signature made over it. The challenge is a list of items, each
 * a type and a length (unsigned shorts) followed by its value; item 2 is the session key.
 */
public class RTASDecryptResponse {

	private final byte[] decryptedBlob;
	private final byte[] blobSignature;

	/**
	 * Both arrays are kept as given, not copied.
	 */
	public RTASDecryptResponse(byte[] decryptedBlob, byte[] blobSignature) {
		this.decryptedBlob = decryptedBlob;
		this.blobSignature = blobSignature;
	}

	public byte[] getDecryptedBlob() {
		return decryptedBlob;
	}

	public byte[] getBlobSignature() {
		return blobSignature;
	}

	/**
	 * Returns the value of the first item of the given type, or null if there is none.
	 */
	public byte[] getChallengeItem(int type) {
		ByteBuffer buffer = ByteBuffer.wrap(decryptedBlob);
		// Fewer than 4 bytes left ends the scan. Example: 00 02 00 03 AA BB CC holds item 2 with
		// the value AA BB CC.
		while (buffer.remaining() >= 4) {
			char itemType = ByteArrayUtil.unsignedShortAsChar(buffer.getShort());
			char itemLength = ByteArrayUtil.unsignedShortAsChar(buffer.getShort());
			// A length past the end returns null, so a truncated list never yields a partial
			// value.
			if (itemLength > buffer.remaining()) {
				return null;
			}
			byte[] item = new byte[itemLength];
			buffer.get(item);
			// Items of other types are read past; the first match wins.
			if (itemType == type) {
				return item;
			}
		}
		return null;
	}
}

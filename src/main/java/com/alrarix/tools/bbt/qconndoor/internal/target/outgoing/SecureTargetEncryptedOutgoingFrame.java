package com.alrarix.tools.bbt.qconndoor.internal.target.outgoing;

import com.alrarix.tools.bbt.qconndoor.logging.ILog;

import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Base implementation for encrypted outgoing frames.
 * Caches payload in memory after calling getPayload
 * to avoid re-computing it when later used.
 *
 */
public abstract class SecureTargetEncryptedOutgoingFrame extends SecureTargetOutgoingFrame
{
	/**
	 * Shared by every encrypted frame for its IVs.
	 */
	private static SecureRandom PRNG;

	static {
		try {
			PRNG = SecureRandom.getInstance("SHA1PRNG");
		} catch (NoSuchAlgorithmException e) {
			ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG1, "Unable to initialize SecureRandom");
		}
	}

	// Extra header length included by encryption
	public static final int ENCRYPTED_HEADER_SIZE = 20;

	// Local cached buffer, when null no cache exists
	private byte[] cachedPayload = null;

	// Key to use in encryption
	byte[] sessionKey;

	/**
	 * The only available constructor for this class prevents the use of
	 * a default constructor.
	 *
	 * @param version Version of this frame
	 * @param code Code of this frame
	 * @param sessionKey Key used to encrypt the payload
	 */
	public SecureTargetEncryptedOutgoingFrame(char version, char code, byte[] sessionKey)
	{
		super(version, code);
		this.sessionKey = sessionKey;
	}

	/*
	 * (non-Javadoc)
	 * @see com.alrarix.tools.bbt.qconndoor.internal.target.outgoing.IOutgoingFrameParameter#getPayload()
	 */
	@Override
	public byte[] getPayload()
	{
		// The first result is cached, so repeated getData calls send the same IV and ciphertext. A
		// payload change after the first call is not picked up.
		if (cachedPayload != null)
		{
			return cachedPayload;
		}

		if (sessionKey == null)
		{
			ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG1, "No session key available to encrypt frame.");
			// getData turns this null into an empty payload, so the frame goes out as a bare
			// header.
			return null;
		}

		byte[] unencryptedPayload = this.getPlaintextPayload();
		// A fresh 16-byte IV per frame, matching the AES block size that CBC needs.
		byte[] iv = new byte[16];

		PRNG.nextBytes(iv);

		byte[] encryptedPayload = encrypt(unencryptedPayload, iv);

		// 20 header bytes: two 2-byte lengths plus the 16-byte IV. E.g. a 42-byte plaintext pads
		// to 48 bytes, giving 20 + 48 = 68.
		ByteBuffer buf = ByteBuffer.allocate(ENCRYPTED_HEADER_SIZE + encryptedPayload.length);

		// Ciphertext length first, then plaintext length, both as big-endian shorts, which is
		// ByteBuffer's default order.
		buf.putShort((short) encryptedPayload.length);
		buf.putShort((short) unencryptedPayload.length);

		buf.put(iv);
		buf.put(encryptedPayload);

		cachedPayload = buf.array();
		return cachedPayload;
	}

	/**
	 * Fetch the unencrypted payload that will be encrypted and transmitted
	 *
	 * @return Unencrypted but fully assembled frame
	 */
	public abstract byte[] getPlaintextPayload();

	private byte[] encrypt(byte[] payload, byte[] iv) {

		IvParameterSpec ips = new IvParameterSpec(iv);

		// The sessionKey length picks the AES key size. Only 16, 24 or 32 bytes are accepted by
		// cipher init.
		SecretKeySpec skeySpec = new SecretKeySpec(sessionKey, "AES");

		try {
			// Instantiate the cipher
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ips);

			return cipher.doFinal(this.getPlaintextPayload());
		}
		catch (Exception e)
		{
			ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG1, "Error encrypting packet: " + e.getLocalizedMessage());
		}

		return null;
	}
}

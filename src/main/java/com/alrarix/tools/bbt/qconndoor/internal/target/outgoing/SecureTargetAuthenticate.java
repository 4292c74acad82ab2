package com.alrarix.tools.bbt.qconndoor.internal.target.outgoing;

import com.alrarix.tools.bbt.qconndoor.logging.ILog;
import com.alrarix.tools.bbt.qconndoor.settings.ISecureTargetSetting;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * This class implements a QConnDoor authentication packet, and encodes
 * the supplied password with the rules stored in the packet data.
 */
public class SecureTargetAuthenticate extends SecureTargetEncryptedOutgoingFrame
{
	// Flag identifying the hashing algorithm used in the first version of the protocol.
	private static final int ALGORITHM_SHA1_V1 = 0;
	
	// Flag identifying the hashing algorithm used in the second version of the protocol.
	private static final int ALGORITHM_SHA1_V2 = 1;
	
	// Flag identifying the hashing algorithm used in the second version of the protocol.
	private static final int ALGORITHM_SHA512_V2 = 2;
	
	// Hashed form of password
	String hashedPassword;	
	
	/**
	 * Constructor for authentication request frame.  
	 * 
	 * @param settings QConnDoor session settings
	 * @param algorithm Algorithm used for hashing
	 * @param iterations Number of hashing rounds
	 * @param salt Salt to use in hashing
	 * @param challenge Server-supplied random challenge
	 * @param sessionKey Key to encrypt packet with
	 */
	public SecureTargetAuthenticate(ISecureTargetSetting settings, long algorithm, long iterations, byte[] salt, byte[] challenge, byte[] sessionKey)
	{
		// Code 10. The password is hashed here, at construction, so later changes to the settings
		// do not alter the payload.
		super((char)settings.getVersion(), (char)10, sessionKey);
	
		try {
			hashedPassword = SecureTargetAuthenticate.hashAndEncode(settings.getDevicePassword(), (int)algorithm, salt, (int)iterations, challenge);
		} catch (NoSuchAlgorithmException e) {
			// An unknown algorithm id surfaces from the constructor as IllegalArgumentException.
			throw new IllegalArgumentException("Unable to discover hashing algorithm: " +e.getLocalizedMessage(), e);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.alrarix.tools.bbt.qconndoor.internal.target.outgoing.SecureTargetEncryptedOutgoingFrame#getPlaintextPayload()
	 */
	@Override
	public byte[] getPlaintextPayload()
	{
		// The hex string is ASCII, so this is one byte per hex digit: 40 bytes for SHA-1, 128 for
		// SHA-512. The plaintext is then 42 or 130 bytes.
		byte[] arrPassword = hashedPassword.getBytes();
		ByteBuffer buf = ByteBuffer.allocate(2 + arrPassword.length);
		

		// Length-prefixed hashed password
		buf.putShort((short)arrPassword.length);
		buf.put(arrPassword);

		return buf.array();		
	}

	// Maps byte indicies to hex character representations
	private static final char[] HEX_CHARS = {
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
	};
	
	/**
	 * Hex-encode the given buffer for transit over the text-based protocol
	 * 
	 * @param buffer Buffer to encode
	 * @return Encoded version of buffer
	 */
	private static final String hexEncode(byte[] buffer)
	{
		StringBuffer sb = new StringBuffer();
		
		for (byte entry : buffer)
		{
			// Each byte becomes two upper-case hex digits, high nibble first, e.g. 0x3C gives
			// "3C". Masking before the shift keeps a negative byte's sign bits out of the index.
			sb.append(HEX_CHARS[(0xF0 & entry) >>> 4]);
			sb.append(HEX_CHARS[0x0F & entry]);
		}
		
		return sb.toString();
	}
	
	/**
	 * Based on specified algorithm, hash a password with repeated salted rounds
	 * 
	 * @param hashAlgo Numerical identifier of hashing algorithm
	 * @param salt Salt used in hashing
	 * @param iterationCount Number of hashing rounds
	 * @param password Password to hash
	 * @return Hashed password
	 * @throws NoSuchAlgorithmException Unsupported algorithm
	 */
	private static byte[] HashPasswordV2(int hashAlgo, byte[] salt, int iterationCount, byte[] password) throws NoSuchAlgorithmException
	{
		// Round n hashes n as 4 little-endian bytes, then the salt, then the previous result.
		// Round 0 hashes 00 00 00 00 + salt + password.
		int count = 0;
		byte[] hashedData = password;
		
		do
		{
			ByteBuffer buf = ByteBuffer.allocate(4 + salt.length + hashedData.length);
			buf.order(ByteOrder.LITTLE_ENDIAN);
			
			buf.putInt(count);
			buf.put(salt);
			buf.put(hashedData);

			// An id other than 1 or 2 throws on the first round, so no partial hash is ever
			// returned.
			if (hashAlgo == ALGORITHM_SHA1_V2)
			{
				hashedData = sha1(buf.array());
			}
			else if (hashAlgo == ALGORITHM_SHA512_V2)
			{
				hashedData = sha512(buf.array());
			}
			else
			{
				throw new NoSuchAlgorithmException("Unknown hashing algorithm " + hashAlgo);
			}
			
		}while (++count < iterationCount);
		
		return hashedData;
	}
	
	/**
	 * Hash supplied plaintext using SHA-1.
	 * 
	 * @param plaintext Text to hash
	 * @return SHA-1 hash of plaintext
	 * @throws NoSuchAlgorithmException If the runtime does not support SHA-1
	 */
	private static byte[] sha1(byte[] plaintext) throws NoSuchAlgorithmException
	{
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		md.update(plaintext);
	    return md.digest();
	}

	/**
	 * Hash supplied plaintext using SHA-512.
	 * 
	 * @param plaintext Text to hash
	 * @return SHA-512 hash of plaintext
	 * @throws NoSuchAlgorithmException If the runtime does not support SHA-512
	 */
	private static byte[] sha512(byte[] plaintext) throws NoSuchAlgorithmException
	{
	    MessageDigest md = MessageDigest.getInstance("SHA-512");
	    md.update(plaintext);
	    return md.digest();
	}

	/**
	 * Based on specified algorithm, hash and encode a password
	 * 
	 * @param password Password to hash and encode
	 * @param hashalg Identifier of algorithm used in hashing
	 * @param salt Salt used in hashing
	 * @param icount Number of hashing rounds
	 * @param challenge Random challenge supplied by target
	 * @return The password hashed and encoded
	 * @throws NoSuchAlgorithmException Unsupported algorithm
	 */
	public static String hashAndEncode(String password, int hashalg, byte[] salt, int icount, byte[] challenge) throws NoSuchAlgorithmException
	{
		byte[] hash;
		
		// Version 1 hashes once with SHA-1 and ignores salt and iteration count.
		if(hashalg == ALGORITHM_SHA1_V1)
		{
			// getBytes uses the platform charset, so hashes of non-ASCII passwords depend on it. A
			// null password throws NullPointerException here.
			hash = sha1(password.getBytes());
		}
		else
		{
			hash = HashPasswordV2(hashalg, salt, icount, password.getBytes());
		}
		
		// An empty challenge skips the second stage, so the result is the plain password hash.
		if(challenge.length > 0)
		{
			// The challenge comes before the hash. For the version 2 algorithms the combined
			// buffer goes through the full salted iteration again, so the rounds run twice in
			// total.
			ByteBuffer buf = ByteBuffer.allocate(hash.length + challenge.length);
			
			buf.put(challenge);
			buf.put(hash);
		
			if(hashalg == ALGORITHM_SHA1_V1)
			{			
				hash = sha1(buf.array());
			}
			else
			{
				hash = HashPasswordV2(hashalg, salt, icount, buf.array());
			}
		}
	
		
		return hexEncode(hash);
	}
}

package com.alrarix.tools.bbt.qconndoor.internal.rtas;

import com.alrarix.tools.bbt.qconndoor.IRTASConnection;
import com.alrarix.tools.bbt.qconndoor.internal.HRESULT;
import com.alrarix.tools.bbt.qconndoor.internal.challenge.EncryptionChallenge;
import com.alrarix.tools.bbt.qconndoor.internal.rtas.incoming.RTASDecryptResponse;
import com.alrarix.tools.bbt.qconndoor.logging.ILog;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import javax.crypto.Cipher;

/**
 * Used when no RTAS server is set: a key pair made on connect() decrypts and signs the target's
 * challenge here. RSA 1024 keeps the encrypted challenge inside the 255 bytes read from the target.
 */
public class LocalRTASConnection implements IRTASConnection {

	/**
	 * Null until connect() succeeds; getPublicEncryptionKey and decrypt need it set.
	 */
	private KeyPair keyPair;

	private RTASDecryptResponse challengeResponse;

	@Override
	public HRESULT connect() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			// Example: 1024 bits gives a 128-byte encrypted challenge and a 128-byte SHA256withRSA
			// signature.
			generator.initialize(1024);
			keyPair = generator.generateKeyPair();
			return HRESULT.OK;
		} catch (GeneralSecurityException e) {
			ILog.INSTANCE.log(ILog.LoggingLevel.ERROR, "Unable to create a key pair: " + e.getLocalizedMessage());
			return HRESULT.FAIL;
		}
	}

	@Override
	public HRESULT close() {
		return HRESULT.OK;
	}

	@Override
	public byte[] getPublicEncryptionKey() {
		// The X.509 encoding of the public key, which authenticate puts in the challenge request.
		return keyPair.getPublic().getEncoded();
	}

	@Override
	public HRESULT decrypt(EncryptionChallenge challenge) {
		try {
			// The padding must match how the challenge was encrypted for this key, or doFinal
			// throws and FAIL is returned.
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
			byte[] blob = cipher.doFinal(challenge.getEncryptedChallenge());
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initSign(keyPair.getPrivate());
			// The signature covers the decrypted blob exactly as it is sent back to the target.
			signature.update(blob);
			challengeResponse = new RTASDecryptResponse(blob, signature.sign());
			return HRESULT.OK;
		} catch (GeneralSecurityException e) {
			ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG1, "Decryption failed: " + e.getLocalizedMessage());
			ILog.INSTANCE.log(ILog.LoggingLevel.ERROR, "Unable to decrypt the challenge from the target.");
			return HRESULT.FAIL;
		}
	}

	@Override
	public RTASDecryptResponse getChallengeResponse() {
		return challengeResponse;
	}
}

package com.alrarix.tools.bbt.qconndoor;

import com.alrarix.tools.bbt.qconndoor.internal.HRESULT;
import com.alrarix.tools.bbt.qconndoor.internal.challenge.EncryptionChallenge;
import com.alrarix.tools.bbt.qconndoor.internal.rtas.incoming.RTASDecryptResponse;

/**
 * The party that holds the key pair a secure target's challenge is encrypted for, and decrypts it.
 */
public interface IRTASConnection {

	/**
	 * Must return HRESULT.OK before decrypt is used; the registry closes the connection even when
	 * this fails.
	 */
	public HRESULT connect();

	/**
	 * The registry calls this right after authentication, whatever the result.
	 */
	public HRESULT close();

	/**
	 * The public key (X.509 encoded) the target encrypts its challenge with.
	 */
	public byte[] getPublicEncryptionKey();

	/**
	 * Decrypts the target's challenge; the result is then read from getChallengeResponse().
	 */
	public HRESULT decrypt(EncryptionChallenge challenge);

	public RTASDecryptResponse getChallengeResponse();
}

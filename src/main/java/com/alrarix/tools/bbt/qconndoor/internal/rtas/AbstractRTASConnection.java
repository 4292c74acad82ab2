package com.alrarix.tools.bbt.qconndoor.internal.rtas;

import com.alrarix.tools.bbt.qconndoor.IRTASConnection;
import com.alrarix.tools.bbt.qconndoor.internal.HRESULT;
import com.alrarix.tools.bbt.qconndoor.internal.challenge.EncryptionChallenge;
import com.alrarix.tools.bbt.qconndoor.internal.rtas.incoming.RTASDecryptResponse;
import com.alrarix.tools.bbt.qconndoor.internal.utils.ByteArrayUtil;
import com.alrarix.tools.bbt.qconndoor.logging.ILog;
import com.alrarix.tools.bbt.qconndoor.settings.IRTASSetting;

import java.nio.ByteBuffer;

/**
 * <p>
 * An RTAS server holds the key pair a target's challenge is encrypted for. Frames have the
 * target's header (length, version, code as unsigned big-endian shorts): hello (1) is answered
 * with hello carrying the server's public key; decrypt (3) carries the encrypted challenge and is
 * answered with 4: the decrypted challenge (length-prefixed) followed by the server's signature.
 * </p>
 */
public abstract class AbstractRTASConnection implements IRTASConnection {

	/**
	 * Every frame sent carries this version.
	 */
	private static final char VERSION = 1;
	private static final char CODE_HELLO = 1;
	private static final char CODE_DECRYPT = 3;
	private static final char CODE_DECRYPT_RESPONSE = 4;

	/** The settings of the RTAS server */
	protected final IRTASSetting settings;

	/**
	 * Null until waitForHello succeeds. It then holds the whole hello payload, whatever its
	 * length, and may be empty.
	 */
	private byte[] publicEncryptionKey;

	private RTASDecryptResponse challengeResponse;

	public AbstractRTASConnection(IRTASSetting settings) {
		this.settings = settings;
	}

	public HRESULT waitForHello() {
		ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG1, "RTASConnection: Waiting for an initial hello");
		ByteBuffer reply = exchange(CODE_HELLO, new byte[0], CODE_HELLO);
		if (reply == null) {
			return HRESULT.FAIL;
		}
		publicEncryptionKey = new byte[reply.remaining()];
		reply.get(publicEncryptionKey);
		return HRESULT.OK;
	}

	@Override
	public byte[] getPublicEncryptionKey() {
		return publicEncryptionKey;
	}

	@Override
	public HRESULT decrypt(EncryptionChallenge challenge) {
		ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG1, "RTASConnection: Sending challenge to RTAS server");
		ByteBuffer reply = exchange(CODE_DECRYPT, challenge.getEncryptedChallenge(), CODE_DECRYPT_RESPONSE);
		// At least the two-byte blob length must follow the header.
		if (reply == null || reply.remaining() < 2) {
			return HRESULT.FAIL;
		}
		// Example: a payload of 00 10, then 16 blob bytes, then 128 more bytes gives a 16-byte
		// blob and a 128-byte signature. Everything after the blob is the signature, which may be
		// empty.
		byte[] blob = new byte[ByteArrayUtil.unsignedShortAsChar(reply.getShort())];
		if (blob.length > reply.remaining()) {
			ILog.INSTANCE.log(ILog.LoggingLevel.ERROR, ILog.USER_ERR_RTAS_SERVER_IMPROPER);
			return HRESULT.INVALID_DATA;
		}
		reply.get(blob);
		byte[] signature = new byte[reply.remaining()];
		reply.get(signature);
		challengeResponse = new RTASDecryptResponse(blob, signature);
		return HRESULT.OK;
	}

	@Override
	public RTASDecryptResponse getChallengeResponse() {
		return challengeResponse;
	}

	/**
	 * Sends a frame and reads the answer; returns the answer's payload, or null (logged) if it
	 * could not be read or has another code than expected.
	 */
	private ByteBuffer exchange(char code, byte[] payload, char expectedCode) {
		// The header is three shorts, then the payload. The length counts the header, so an empty
		// hello is 6 bytes: 00 06 00 01 00 01.
		ByteBuffer frame = ByteBuffer.allocate(6 + payload.length);
		frame.putShort((short) frame.capacity()).putShort((short) VERSION).putShort((short) code).put(payload);
		// Only one 255-byte read is made per reply; the length check below rejects a longer frame.
		byte[] data = new byte[0xFF];
		if (send(frame.array()) != HRESULT.OK || receive(data, 0xFF) != HRESULT.OK) {
			ILog.INSTANCE.log(ILog.LoggingLevel.ERROR, ILog.USER_ERR_RTAS_SERVER_DISCONNECTED);
			return null;
		}
		ByteBuffer reply = ByteBuffer.wrap(data);
		char length = ByteArrayUtil.unsignedShortAsChar(reply.getShort());
		// The reply's version is skipped, never checked.
		reply.getShort();
		char replyCode = ByteArrayUtil.unsignedShortAsChar(reply.getShort());
		// The length must cover the 6-byte header and fit the 255-byte buffer. A wrong code and a
		// bad length are both logged as an improper server and give null.
		if (replyCode != expectedCode || length < 6 || length > data.length) {
			ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG1, "Unexpected RTAS frame code: " + (int) replyCode);
			ILog.INSTANCE.log(ILog.LoggingLevel.ERROR, ILog.USER_ERR_RTAS_SERVER_IMPROPER);
			return null;
		}
		// Limiting to the length drops the zero padding after the frame. The position is already
		// past the header, so remaining() is the payload alone.
		reply.limit(length);
		return reply;
	}

	// -- Sub-classes should implement the following methods
	abstract protected HRESULT send(byte[] buffer);

	/**
	 * Must place one whole frame at index 0 of data, at most maxLength bytes long.
	 */
	abstract protected HRESULT receive(byte[] data, int maxLength);
}

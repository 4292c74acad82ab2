package com.alrarix.tools.bbt.qconndoor.internal.target;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.alrarix.tools.bbt.qconndoor.internal.HRESULT;
import com.alrarix.tools.bbt.qconndoor.internal.challenge.EncryptionChallenge;
import com.alrarix.tools.bbt.qconndoor.internal.rtas.LocalRTASConnection;
import com.alrarix.tools.bbt.qconndoor.internal.rtas.incoming.RTASDecryptResponse;
import com.alrarix.tools.bbt.qconndoor.internal.settings.TargetSetting;
import com.alrarix.tools.bbt.qconndoor.internal.target.incoming.SecureTargetResult;

import java.nio.ByteBuffer;

import org.junit.Test;

/**
 * Reading the target's frames, and authentication when the target answers with what is not a frame.
 */
public class AbstractSecureTargetConnectionTest {

	/** A connection that reads the given frames, then only zeros, as from a target that hung up. */
	private static SecureTargetSocketConnection scripted(final byte[]... frames) {
		return new SecureTargetSocketConnection(new TargetSetting("127.0.0.1", 4455, 2, "secret", false), false) {
			private int next;

			@Override
			public HRESULT send(byte[] data) {
				return HRESULT.OK;
			}

			@Override
			public HRESULT receive(byte[] data, int maxLen) {
				if (next < frames.length) {
					System.arraycopy(frames[next], 0, data, 0, frames[next].length);
				}
				next++;
				return HRESULT.OK;
			}
		};
	}

	private static byte[] frame(int code, ByteBuffer payload) {
		byte[] body = new byte[payload.flip().remaining()];
		payload.get(body);
		return ByteBuffer.allocate(6 + body.length).putShort((short) (6 + body.length)).putShort((short) 2)
				.putShort((short) code).put(body).array();
	}

	private static HRESULT read(byte[] data) {
		return scripted().interpretFrame(new SecureTargetResult(data, HRESULT.OK)).getStatus();
	}

	@Test
	public void malformedFramesAreInvalid() {
		assertEquals(HRESULT.INVALID_DATA, read(new byte[4]));
		byte[] longerThanRead = frame(2, ByteBuffer.allocate(4).putShort((short) 0).putShort((short) 0));
		longerThanRead[1] = 50;
		assertEquals(HRESULT.INVALID_DATA, read(longerThanRead));
		assertEquals(HRESULT.INVALID_DATA, read(frame(2, ByteBuffer.allocate(6).putShort((short) 1).putShort((short) 50).put("x\0".getBytes()))));
		assertEquals(HRESULT.INVALID_DATA, read(frame(9, ByteBuffer.allocate(12).putInt(2).putInt(1).putShort((short) 16).putShort((short) 16))));
		assertEquals(HRESULT.INVALID_RTAS_FRAME_CODE, read(frame(7, ByteBuffer.allocate(0))));
	}

	@Test
	public void targetHangingUpDuringPasswordCheckIsNotAuthenticated() {
		LocalRTASConnection rtas = new LocalRTASConnection() {
			@Override
			public HRESULT decrypt(EncryptionChallenge challenge) {
				return HRESULT.OK;
			}

			@Override
			public RTASDecryptResponse getChallengeResponse() {
				return new RTASDecryptResponse(ByteBuffer.allocate(20).putShort((short) 2).putShort((short) 16).array(), new byte[0]);
			}
		};
		rtas.connect();
		SecureTargetSocketConnection connection = scripted(frame(4, ByteBuffer.allocate(4).putInt(1)),
				frame(2, ByteBuffer.allocate(5).putShort((short) 0).putShort((short) 1).put((byte) 0)));
		assertNotEquals(HRESULT.OK, connection.authenticate(rtas, "ssh-rsa AAAA".getBytes()));
	}
}

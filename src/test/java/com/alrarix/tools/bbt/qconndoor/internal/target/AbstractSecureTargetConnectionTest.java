package com.alrarix.tools.bbt.qconndoor.internal.target;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alrarix.tools.bbt.qconndoor.internal.HRESULT;
import com.alrarix.tools.bbt.qconndoor.internal.challenge.EncryptionChallenge;
import com.alrarix.tools.bbt.qconndoor.internal.rtas.LocalRTASConnection;
import com.alrarix.tools.bbt.qconndoor.internal.rtas.RTASSocketConnection;
import com.alrarix.tools.bbt.qconndoor.internal.rtas.incoming.RTASDecryptResponse;
import com.alrarix.tools.bbt.qconndoor.internal.settings.TargetSetting;
import com.alrarix.tools.bbt.qconndoor.internal.target.incoming.SecureTargetResult;
import com.alrarix.tools.bbt.qconndoor.settings.RTASSetting;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

import org.junit.Test;

/**
 * Reading the target's and the RTAS server's frames, and authentication when the target answers with what it should not.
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
				// Past the last frame the buffer is left as the caller allocated it, which reads
				// as an empty frame. next keeps counting regardless.
				if (next < frames.length) {
					System.arraycopy(frames[next], 0, data, 0, frames[next].length);
				}
				next++;
				return HRESULT.OK;
			}
		};
	}

	/**
	 * Header is three big-endian shorts: total length, 2, frame code. The OK frame below has a
	 * 5-byte body, so its length field is 11.
	 */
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
		// Byte 1 is the low byte of the length, so the frame now claims 50 bytes while fewer
		// arrive.
		longerThanRead[1] = 50;
		assertEquals(HRESULT.INVALID_DATA, read(longerThanRead));
		assertEquals(HRESULT.INVALID_DATA, read(frame(2, ByteBuffer.allocate(6).putShort((short) 1).putShort((short) 50).put("x\0".getBytes()))));
		assertEquals(HRESULT.INVALID_DATA, read(frame(9, ByteBuffer.allocate(12).putInt(2).putInt(1).putShort((short) 16).putShort((short) 16))));
		// Code 7 is not a frame the target may send.
		assertEquals(HRESULT.INVALID_RTAS_FRAME_CODE, read(frame(7, ByteBuffer.allocate(0))));
	}

	private static final byte[] CHALLENGE = frame(4, ByteBuffer.allocate(4).putInt(1));
	private static final byte[] OK = frame(2, ByteBuffer.allocate(5).putShort((short) 0).putShort((short) 1).put((byte) 0));

	/** Authenticates to a target that answers with the given frames, through a local key pair that takes every challenge. */
	private static HRESULT authenticate(byte[]... frames) {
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
		return scripted(frames).authenticate(rtas, "ssh-rsa AAAA".getBytes());
	}

	@Test
	public void targetHangingUpDuringPasswordCheckIsNotAuthenticated() {
		// After these two frames the reads return zeros, as if the target hung up. That must not
		// count as authenticated.
		assertNotEquals(HRESULT.OK, authenticate(CHALLENGE, OK));
	}

	@Test
	public void passwordCheckWithoutAKnownChallengeIsNotAuthenticated() {
		// Acknowledgements with no challenge never complete the password check.
		assertEquals(HRESULT.FAIL, authenticate(CHALLENGE, OK, OK, OK, OK));
		byte[] unknownAlgorithm = frame(9, ByteBuffer.allocate(14).putInt(7).putInt(1).putShort((short) 1).putShort((short) 1).put((byte) 1).put((byte) 2));
		try {
			authenticate(CHALLENGE, OK, unknownAlgorithm, OK, OK, OK);
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Unknown hashing algorithm 7"));
		}
	}

	/** Serves one connection on 127.0.0.1: takes what the tool sends, then answers with the frame in two parts. */
	private static int answerInParts(byte[] frame) throws IOException {
		// Backlog 1 on the loopback address: one client only, not reachable from outside.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (ServerSocket listening = server; Socket s = server.accept()) {
				// Waits for the tool's request before answering, then sends 3 bytes, pauses 200 ms
				// and sends the rest. A reader that stops at the first chunk gets only part of the
				// 6-byte header.
				s.getInputStream().read(new byte[0xFF]);
				s.getOutputStream().write(frame, 0, 3);
				Thread.sleep(200);
				s.getOutputStream().write(frame, 3, frame.length - 3);
				// Holds the socket open until the tool closes its side.
				s.getInputStream().read();
			} catch (IOException | InterruptedException e) {
				// the test reports what the tool read
			}
		}).start();
		return server.getLocalPort();
	}

	@Test
	public void framesArrivingInPartsAreReadWhole() throws Exception {
		SecureTargetSocketConnection target = new SecureTargetSocketConnection(
				new TargetSetting("127.0.0.1", answerInParts(OK), 2, "secret", false), false);
		assertEquals(HRESULT.OK, target.connect());
		target.closeSocket();
		RTASSocketConnection rtas = new RTASSocketConnection(new RTASSetting("127.0.0.1",
				answerInParts(frame(1, ByteBuffer.allocate(3).put("key".getBytes())))));
		assertEquals(HRESULT.OK, rtas.connect());
		// The RTAS frame's 3-byte body must come back whole as the public key.
		assertEquals("key", new String(rtas.getPublicEncryptionKey()));
		rtas.close();
	}
}

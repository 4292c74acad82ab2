package com.alrarix.tools.bbt.qconndoor.internal.target.outgoing;

import java.nio.ByteBuffer;

/**
 * A frame sent to a target: a header of three unsigned big-endian shorts (length of the whole
 * frame, version, code) followed by the payload.
 *
 * Codes sent: 1 hello, 3 challenge request, 5 decrypted challenge response, 6 keep alive,
 * 7 close, 8 authenticate challenge request, 10 authenticate, 11 ssh key, 12 start services.
 */
public abstract class SecureTargetOutgoingFrame
{
	/**
	 * Three 2-byte fields: total length, version and code.
	 */
	private static final int HEADER_SIZE = 6;

	private final char version;
	private final char code;

	public SecureTargetOutgoingFrame(char version, char code)
	{
		this.version = version;
		this.code = code;
	}

	/**
	 * @return The bytes following the header; none by default
	 */
	public byte[] getPayload()
	{
		return new byte[0];
	}

	public byte[] getData()
	{
		byte[] payload = getPayload();
		// A null payload is sent as a header-only frame.
		if (payload == null)
		{
			payload = new byte[0];
		}
		ByteBuffer buf = ByteBuffer.allocate(HEADER_SIZE + payload.length);
		// The length counts the header too, e.g. an empty payload gives 6. It is cast to short, so
		// frames over 65535 bytes wrap.
		buf.putShort((short) buf.capacity());
		buf.putShort((short) version);
		buf.putShort((short) code);
		buf.put(payload);
		return buf.array();
	}
}

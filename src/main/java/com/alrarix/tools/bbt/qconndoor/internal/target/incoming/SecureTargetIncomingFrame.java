package com.alrarix.tools.bbt.qconndoor.internal.target.incoming;

import com.alrarix.tools.bbt.qconndoor.internal.HRESULT;

/**
 * A frame read from a target: its header's version and code, and its data.
 */
public class SecureTargetIncomingFrame extends SecureTargetResult
{
	private final char code;

	/**
	 * version is accepted but not kept, and the status is always OK.
	 */
	public SecureTargetIncomingFrame(byte[] data, char version, char code)
	{
		super(data, HRESULT.OK);
		this.code = code;
	}

	public char getCode()
	{
		return code;
	}
}

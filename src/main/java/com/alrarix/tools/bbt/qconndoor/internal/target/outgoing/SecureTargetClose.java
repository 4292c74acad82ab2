package com.alrarix.tools.bbt.qconndoor.internal.target.outgoing;

import com.alrarix.tools.bbt.qconndoor.settings.ISecureTargetSetting;

/**
 * Ends the session.
 */
public class SecureTargetClose extends SecureTargetOutgoingFrame
{
	public SecureTargetClose(ISecureTargetSetting settings)
	{
		// Code 7 with an empty payload, so the frame is just the six header bytes.
		super((char)settings.getVersion(), (char)7);
	}
}

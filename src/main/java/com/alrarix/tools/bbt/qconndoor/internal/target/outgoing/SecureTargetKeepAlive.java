package com.alrarix.tools.bbt.qconndoor.internal.target.outgoing;

import com.alrarix.tools.bbt.qconndoor.settings.ISecureTargetSetting;

/**
 * Keeps an authenticated session open.
 */
public class SecureTargetKeepAlive extends SecureTargetOutgoingFrame
{
	public SecureTargetKeepAlive(ISecureTargetSetting settings)
	{
		// Code 6 with an empty payload, only the six-byte header.
		super((char)settings.getVersion(), (char)6);
	}
}

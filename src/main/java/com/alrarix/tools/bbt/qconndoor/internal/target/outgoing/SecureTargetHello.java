package com.alrarix.tools.bbt.qconndoor.internal.target.outgoing;

import com.alrarix.tools.bbt.qconndoor.settings.ISecureTargetSetting;

/**
 * Opens the session at the version in the settings.
 */
public class SecureTargetHello extends SecureTargetOutgoingFrame
{
	public SecureTargetHello(ISecureTargetSetting settings)
	{
		// Code 1. Its header carries the version from the settings, as every frame's does.
		super((char)settings.getVersion(), (char)1);
	}
}

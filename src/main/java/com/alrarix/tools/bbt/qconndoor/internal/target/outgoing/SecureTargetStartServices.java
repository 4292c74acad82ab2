package com.alrarix.tools.bbt.qconndoor.internal.target.outgoing;

import com.alrarix.tools.bbt.qconndoor.settings.ISecureTargetSetting;

/**
 * Asks the target to start its services once the ssh key is sent.
 */
public class SecureTargetStartServices extends SecureTargetOutgoingFrame
{
	public SecureTargetStartServices(ISecureTargetSetting settings)
	{
		// Code 12 with an empty payload, sent unencrypted.
		super((char)settings.getVersion(), (char)12);
	}
}

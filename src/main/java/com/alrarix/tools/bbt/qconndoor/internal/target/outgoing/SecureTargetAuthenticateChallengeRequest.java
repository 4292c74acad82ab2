package com.alrarix.tools.bbt.qconndoor.internal.target.outgoing;

import com.alrarix.tools.bbt.qconndoor.settings.ISecureTargetSetting;

/**
 * Asks the target how to hash the device password.
 */
public class SecureTargetAuthenticateChallengeRequest extends SecureTargetOutgoingFrame
{
	public SecureTargetAuthenticateChallengeRequest(ISecureTargetSetting settings)
	{
		// Code 8, with an empty payload. Frame 9 carries the target's answer.
		super((char)settings.getVersion(), (char)8);
	}
}

package com.alrarix.tools.bbt.qconndoor.internal.target.incoming;

/**
 * Feedback 17: the challenge was accepted and the device has no password to check.
 */
public class SecureTargetFeedbackNoPasswordRequired extends SecureTargetIncomingFrame
{
	/**
	 * feedbackCode is accepted like the other feedback frames but is not stored.
	 */
	public SecureTargetFeedbackNoPasswordRequired(byte[] data, char version, char code, char feedbackCode)
	{
		super(data, version, code);
	}
}

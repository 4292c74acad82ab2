package com.alrarix.tools.bbt.qconndoor.internal.target.incoming;

/**
 * Feedback 0: the target accepted the request.
 */
public class SecureTargetFeedbackOK extends SecureTargetIncomingFrame
{
	/**
	 * feedbackCode is not stored. The class itself identifies the feedback.
	 */
	public SecureTargetFeedbackOK(byte[] data, char version, char code, char feedbackCode)
	{
		super(data, version, code);
	}
}

package com.alrarix.tools.bbt.qconndoor.internal.target.incoming;

/**
 * Feedback the target refused the request with, and its reason.
 */
public class SecureTargetFeedbackRejected extends SecureTargetIncomingFrame
{
	/**
	 * reason may be null or empty. SecureTargetFeedbackMismatchedVersion handles both when reading
	 * it.
	 */
	private final String reason;

	public SecureTargetFeedbackRejected(byte[] data, char version, char code, char feedbackCode, String reason)
	{
		super(data, version, code);
		this.reason = reason;
	}

	public String getReason()
	{
		return reason;
	}
}

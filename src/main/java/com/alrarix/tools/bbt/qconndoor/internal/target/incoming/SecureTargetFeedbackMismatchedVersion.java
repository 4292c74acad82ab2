package com.alrarix.tools.bbt.qconndoor.internal.target.incoming;

import com.alrarix.tools.bbt.qconndoor.logging.ILog;

/**
 * Representation of a request-rejected message from a
 * QConnDoor target. This is a special message indicating
 * that a Version Mismatch occurred and that the PC must
 * disconnect from the target.
 */
public class SecureTargetFeedbackMismatchedVersion	extends SecureTargetFeedbackRejected
{
	/**
	 * Stays -1 when the reason is empty or its last word is not an integer, so callers must check
	 * for a negative value.
	 */
	private int expectedVersion = -1;

	public SecureTargetFeedbackMismatchedVersion(byte[] data, char version,
			char code, char feedbackCode, String reason) {
		super(data, version, code, feedbackCode, reason);

		interpretVersion(reason);
	}

	private void interpretVersion(String details)
	{
		// If details is null or empty, there is no information we can use to get
		// the version out of.
		if (details == null || details.length() == 0)
			return;

		String[] sections = details.trim().split(" ");

		try {
			// Only the last space-separated word is read, after trimming, e.g. "expects version 3"
			// gives 3.
			expectedVersion = Integer.parseInt(sections[sections.length - 1]);
		}
		catch (NumberFormatException e)
		{
			ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG1, "Couldn't parse expected version string from: " + details);
		}
	}

	public int getExpectedVersion()
	{
		return expectedVersion;
	}
}

package com.alrarix.tools.bbt.qconndoor.logging;

/**
 * Receives the messages logged through ILog.
 */
public interface ILogListener
{
	/**
	 * message may be an exception's localized message, which can be null.
	 */
	public void log(ILog.LoggingLevel level, String message);
}

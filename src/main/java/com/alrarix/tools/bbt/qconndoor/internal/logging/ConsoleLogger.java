package com.alrarix.tools.bbt.qconndoor.internal.logging;

import com.alrarix.tools.bbt.qconndoor.logging.ILog;
import com.alrarix.tools.bbt.qconndoor.logging.ILogListener;

/**
 * Prints the messages its level lets through, errors to standard error.
 */
public class ConsoleLogger implements ILogListener
{
	private final ILog.LoggingLevel level;

	public ConsoleLogger(ILog.LoggingLevel level)
	{
		this.level = level;
	}

	@Override
	public void log(ILog.LoggingLevel messageLevel, String message)
	{
		// The listener's own level decides what is printed; only ERROR goes to standard error,
		// every other level to standard output.
		if (level.shouldLog(messageLevel))
		{
			(messageLevel == ILog.LoggingLevel.ERROR ? System.err : System.out).println(messageLevel.getLoggingPrefix() + message);
		}
	}
}

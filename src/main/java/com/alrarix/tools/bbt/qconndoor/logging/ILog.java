package com.alrarix.tools.bbt.qconndoor.logging;

import java.util.HashSet;
import java.util.Set;

/**
 * Provides a lightweight interface for logging
 * to multiple listeners.
 *
 */
public interface ILog
{
	static final String USER_ERR_RTAS_CONTEXT_GENERATION = "Could not obtain current login credentials - try using NTLM and enabling \"Prompt for Credentials\"";
	static final String USER_ERR_RTAS_BAD_LOGIN = "The username or password provided is invalid";
	static final String USER_ERR_RTAS_CONNECTION_FAILED = "Could not connect to the RTAS server.";
	static final String USER_ERR_RTAS_LOOKUP_FAILED = "Could not find a DNS entry for the RTAS server specified.";
	static final String USER_ERR_RTAS_PERMISSION_DENIED = "You do not have permission to use this tool.  See http://access.example/request.";
	static final String USER_ERR_RTAS_CONNECTION_REJECTED = "The RTAS server actively refused the connection - your account or IP may be locked out due to too many password failures.";
	static final String USER_ERR_RTAS_SERVER_DISCONNECTED = "A network error occurred while communicating with the RTAS server.";
	static final String USER_ERR_RTAS_SERVER_IMPROPER = "The RTAS server returned an improper response.";
	static final String USER_ERR_RTAS_BLANK_PASSWORD = "You must enter a username and password.";
	static final String USER_ERR_QCONNDOOR_DISCONNECTED = "A network error occurred while communicating with the target.";
	static final String USER_ERR_QCONNDOOR_CONNECTION_REJECTED = "The target actively refused the connection.";
	static final String USER_ERR_QCONNDOOR_SERVER_IMPROPER = "The target returned an improper response.";
	static final String USER_ERR_QCONNDOOR_LOOKUP_FAILED = "Could not find a DNS entry for the target specified.";

	enum LoggingLevel {
		DEBUG2 {
			@Override
			public String getLoggingPrefix()
			{
				return "Debug: ";
			}

			@Override
			public boolean shouldLog(LoggingLevel level) {
				return true;
			}
		},
		DEBUG1 {
			@Override
			public String getLoggingPrefix()
			{
				return "Debug: ";
			}

			@Override
			public boolean shouldLog(LoggingLevel level) {
				return level == ERROR || level == INFO || level == DEBUG1;
			}
		},
		INFO {
			@Override
			public String getLoggingPrefix()
			{
				return "Info: ";
			}

			@Override
			public boolean shouldLog(LoggingLevel level) {
				return level == ERROR || level == INFO;
			}
		},
		ERROR {
			@Override
			public String getLoggingPrefix()
			{
				return "Error: ";
			}

			@Override
			public boolean shouldLog(LoggingLevel level) {
				return level == ERROR;
			}
		};

		public abstract String getLoggingPrefix();
		public abstract boolean shouldLog(LoggingLevel level);
	};

	public final static ILog INSTANCE = new Impl();

	/**
	 * Logs a message from an arbitrary context.
	 *
	 * @param level Log level
	 * @param message Message to log
	 */
	public void log(LoggingLevel level, String message);

	/**
	 * Attaches a listener to this log handler.
	 *
	 * @param listener Listener to attach
	 */
	public void addLoggingListener(ILogListener listener);

	/**
	 * Detaches a listener from this log handler.
	 *
	 * @param listener Listener to detach
	 */
	public void removeLoggingListener(ILogListener listener);

	static class Impl implements ILog {
		private final Set<ILogListener> listeners = new HashSet<ILogListener>();

		private Impl() {
		}

		@Override
		public void log(LoggingLevel level, String message) {
			for (ILogListener listener : listeners) {
				listener.log(level, message);
			}
		}

		@Override
		public void addLoggingListener(ILogListener listener) {
			listeners.add(listener);
		}

		@Override
		public void removeLoggingListener(ILogListener listener) {
			listeners.remove(listener);
		}
	}
}

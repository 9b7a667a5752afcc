package com.re.common.logger;

/**
 * Logging interface used across the server: printf-style messages.
 * Implementations must never throw.
 */
public interface LoggerI
{
	void debug(String fmt, Object... args);

	void info(String fmt, Object... args);

	void warn(String fmt, Object... args);

	void error(String fmt, Object... args);

	/**
	 * t goes to the logger beside the message, not into args.
	 */
	void exception(Throwable t, String fmt, Object... args);
}

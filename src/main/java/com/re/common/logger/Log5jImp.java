/*
 * Writes every LoggerI call to one shared log4j logger, with exception() at ERROR carrying the
 * throwable. Formatting runs only for enabled levels, and any Throwable from formatting or log4j
 * is swallowed.
 */
package com.re.common.logger;

import java.util.Arrays;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * LoggerI written through log4j 1.2. Formats with String.format; a format that
 * does not fit its arguments is logged as it is, followed by the arguments.
 */
public class Log5jImp implements LoggerI
{
	private static final Log5jImp instance = new Log5jImp();
	private final Logger logger = Logger.getLogger("org.renbelio.im");

	public static LoggerI getInstance()
	{
		return instance;
	}

	public void debug(String fmt, Object... args)
	{
		log(Level.DEBUG, null, fmt, args);
	}

	public void info(String fmt, Object... args)
	{
		log(Level.INFO, null, fmt, args);
	}

	public void warn(String fmt, Object... args)
	{
		log(Level.WARN, null, fmt, args);
	}

	public void error(String fmt, Object... args)
	{
		log(Level.ERROR, null, fmt, args);
	}

	public void exception(Throwable t, String fmt, Object... args)
	{
		log(Level.ERROR, t, fmt, args);
	}

	private void log(Level level, Throwable t, String fmt, Object[] args)
	{
		try
		{
			if (logger.isEnabledFor(level))
				logger.log(level, format(fmt, args), t);
		}
		catch (Throwable ignored)
		{
		}
	}

	static String format(String fmt, Object[] args)
	{
		// With no arguments the format is returned untouched, so a message such as "50%" is not
		// parsed; a null format becomes "null".
		if (args == null || args.length == 0)
			return String.valueOf(fmt);
		try
		{
			return String.format(fmt, args);
		}
		catch (RuntimeException e)
		{
			// For example, format("id[%d]", "x") throws IllegalFormatConversionException and
			// yields "id[%d] [x]".
			return fmt + " " + Arrays.toString(args);
		}
	}
}

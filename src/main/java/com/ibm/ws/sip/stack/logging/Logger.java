/*
 * Wraps java.util.logging so that settings made once reach every logger of the project. getLogger
 * records each logger it gives out and applies the current level and handler to it.
 * setAllLoggersLevel and useLocalHandler store the new setting and then apply it to every recorded
 * logger. useLocalFormatter restyles the root's handlers and the local handler into one-line
 * records, and it may be called before or after useLocalHandler. All methods are synchronized on
 * the class, so a logger created during a change still receives a consistent setting.
 */
package com.ibm.ws.sip.stack.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Gives out the project's loggers and applies the logging settings of the
 * configuration to all of them, including those created later.
 */
public class Logger
{
	/**
	 * Every logger given out, held strongly so that the settings stay on them.
	 */
	private static final List<java.util.logging.Logger> s_loggers = new CopyOnWriteArrayList<java.util.logging.Logger>();

	/**
	 * The level set by setAllLoggersLevel, or null.
	 */
	private static volatile Level s_level = null;

	/**
	 * The project's own formatter, once useLocalFormatter was called.
	 */
	private static volatile Formatter s_formatter = null;

	/**
	 * The project's own console handler, once useLocalHandler was called.
	 */
	private static volatile Handler s_handler = null;

	/**
	 * Returns the logger named after the class, with the current settings applied.
	 */
	public static synchronized java.util.logging.Logger getLogger(Class<?> c)
	{
		java.util.logging.Logger log = java.util.logging.Logger.getLogger(c.getName());
		if (s_level != null)
		{
			log.setLevel(s_level);
		}
		if (s_handler != null)
		{
			setHandler(log, null, s_handler);
		}
		s_loggers.add(log);
		return log;
	}

	/**
	 * Sets the level of every logger of the project, present and future.
	 */
	public static synchronized void setAllLoggersLevel(Level level)
	{
		s_level = level;
		for (java.util.logging.Logger log : s_loggers)
		{
			log.setLevel(level);
		}
	}

	/**
	 * Writes the project's records one line each, through the project's own formatter.
	 */
	public static synchronized void useLocalFormatter()
	{
		s_formatter = new LocalFormatter();
		// Records of loggers without a handler of their own reach the root's handlers.
		for (Handler handler : java.util.logging.Logger.getLogger("").getHandlers())
		{
			handler.setFormatter(s_formatter);
		}
		if (s_handler != null)
		{
			s_handler.setFormatter(s_formatter);
		}
	}

	/**
	 * Gives the project's loggers a console handler of their own, which prints every record
	 * that passes the logger's level, in place of the parent's handlers.
	 */
	public static synchronized void useLocalHandler()
	{
		Handler old = s_handler;
		Handler handler = new ConsoleHandler();
		// At ALL the handler filters nothing, so the logger's own level alone decides what prints.
		handler.setLevel(Level.ALL);
		if (s_formatter != null)
		{
			handler.setFormatter(s_formatter);
		}
		s_handler = handler;
		for (java.util.logging.Logger log : s_loggers)
		{
			// The previous local handler is removed first, so calling this twice does not print
			// each record twice.
			setHandler(log, old, handler);
		}
	}

	/**
	 * Replaces the old handler of a logger, if any, by the new one.
	 */
	private static void setHandler(java.util.logging.Logger log, Handler old, Handler handler)
	{
		if (old != null)
		{
			log.removeHandler(old);
		}
		log.addHandler(handler);
		// Without this, records would also pass to the parent's handlers and print twice.
		log.setUseParentHandlers(false);
	}

	/**
	 * One line a record: time, level, logger, method, message, then the stack trace of any
	 * exception.
	 */
	private static class LocalFormatter extends Formatter
	{
		@Override
		public String format(LogRecord record)
		{
			StringWriter sw = new StringWriter(256);
			PrintWriter pw = new PrintWriter(sw);
			// Prints the record's time as an ISO date and a time with milliseconds, then the
			// level, logger name and source method, then the message after formatMessage has
			// filled in its parameters.
			pw.printf("%1$tF %1$tT.%1$tL %2$s %3$s %4$s %5$s%n", record.getMillis(), record.getLevel(),
				record.getLoggerName(), record.getSourceMethodName(), formatMessage(record));
			if (record.getThrown() != null)
			{
				record.getThrown().printStackTrace(pw);
			}
			pw.flush();
			return sw.toString();
		}
	}
}

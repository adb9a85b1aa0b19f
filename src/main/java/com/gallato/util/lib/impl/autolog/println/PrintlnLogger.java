package com.gallato.util.lib.impl.autolog.println;

import com.gallato.util.lib.api.StringUtils;
import com.gallato.util.lib.api.autolog.Level;
import com.gallato.util.lib.api.autolog.Logger;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Logger that prints simple formatted text to the specified stream
 */
public class PrintlnLogger extends Logger {
	private static final int maxNameItems = 1;
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS ");
	static {dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));}
	
	private final Level level;
	private final PrintStream out;
	private final String name;
	
	/**
	 * Constructs a new logger with the specified level and output stream and name
	 * @param level minimum level to be printed
	 * @param out output stream
	 * @param name logger name; only the part after the last '.' is printed before the message
	 */
	public PrintlnLogger(Level level, PrintStream out, String name) {
		this.level = level;
		this.out = out;
		final String[] namex = name.split("\\.");
		this.name = StringUtils.rightPad(namex.length > 1 ? namex[namex.length - 1] : name, 25) + " ";
	}
	
	/**
	 * Formats the level and the message according to the standard of this logger
	 * @param level level as a string
	 * @param message message to be logged
	 * @return nicely formatted log message
	 */
	private String format(String level, Object message) {
		final String date;
		synchronized (dateFormat) {
			date = dateFormat.format(new Date());
		}
		return date + StringUtils.rightPad(Thread.currentThread().getName(), 9) + StringUtils.rightPad(level, 6) + name + message;
	}
	
	/**
	 * Logs the message with the specified level, formatted according to the standard of this logger, logging the throwable afterwards
	 * @param level level of the message
	 * @param message message to be logged
	 * @param throwable throwable (exception) that occurred
	 */
	private void log(Level level, Object message, Throwable throwable) {
		if (level.isGreaterOrEqual(this.level)) {
			out.println(format(level.toString(), message));
			if (throwable != null) throwable.printStackTrace(out);
		}
	}
	
	@Override public boolean isTraceEnabled() {
		return Level.TRACE.isGreaterOrEqual(level);
	}
	
	@Override public boolean isDebugEnabled() {
		return Level.DEBUG.isGreaterOrEqual(level);
	}
	
	@Override public boolean isInfoEnabled() {
		return Level.INFO.isGreaterOrEqual(level);
	}
	
	@Override public void trace(Object message, Throwable throwable) {
		log(Level.TRACE, message, throwable);
	}
	
	@Override public void debug(Object message, Throwable throwable) {
		log(Level.DEBUG, message, throwable);
	}
	
	@Override public void info(Object message, Throwable throwable) {
		log(Level.INFO, message, throwable);
	}
	
	@Override public void warn(Object message, Throwable throwable) {
		log(Level.WARN, message, throwable);
	}
	
	@Override public void error(Object message, Throwable throwable) {
		log(Level.ERROR, message, throwable);
	}

	@Override public void fatal(Object message, Throwable throwable) {
		log(Level.FATAL, message, throwable);
	}
}

/*
 * Static getLogger calls resolve a backend factory once, cache it, and ask it for a named Logger;
 * subclasses supply the level checks and the six two-argument log methods. Each one-argument log
 * method forwards to its two-argument form with a null throwable, so a backend handles both
 * through one method per level.
 */
package com.gallato.util.lib.api.autolog;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Logging front end. The backend is the first ILoggerFactory that ServiceLoader finds
 * (META-INF/services/com.gallato.util.lib.api.autolog.ILoggerFactory), looked up on first use.
 */
public abstract class Logger {

	private static ILoggerFactory factory;

	public static Logger getLogger(Class<?> clazz) {
		// Uses the fully qualified class name as the logger name.
		return getLogger(clazz.getName());
	}

	public static Logger getLogger(String name) {
		return getFactory().getLogger(name);
	}

	private static synchronized ILoggerFactory getFactory() {
		if (factory == null) {
			Iterator<ILoggerFactory> iterator = ServiceLoader.load(ILoggerFactory.class).iterator();
			if (iterator.hasNext()) {
				factory = iterator.next();
			} else {
				// Nothing is cached on this path, so every later call searches again and throws
				// again until a backend is on the class path.
				throw new Error("No logger factory registered");
			}
		}
		return factory;
	}

	public abstract boolean isTraceEnabled();

	public abstract boolean isDebugEnabled();

	public abstract boolean isInfoEnabled();

	public abstract void trace(Object message, Throwable throwable);

	public abstract void debug(Object message, Throwable throwable);

	public abstract void info(Object message, Throwable throwable);

	public abstract void warn(Object message, Throwable throwable);

	public abstract void error(Object message, Throwable throwable);

	public abstract void fatal(Object message, Throwable throwable);

	public void trace(Object message) {
		trace(message, null);
	}

	public void debug(Object message) {
		debug(message, null);
	}

	public void info(Object message) {
		info(message, null);
	}

	public void warn(Object message) {
		warn(message, null);
	}

	public void error(Object message) {
		error(message, null);
	}

	public void fatal(Object message) {
		fatal(message, null);
	}
}

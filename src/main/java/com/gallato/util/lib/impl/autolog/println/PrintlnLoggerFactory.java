package com.gallato.util.lib.impl.autolog.println;

import com.gallato.util.lib.api.autolog.ILoggerFactory;
import com.gallato.util.lib.api.autolog.Level;
import com.gallato.util.lib.api.autolog.Logger;

import java.io.PrintStream;

/**
 * Creates loggers which use plain text printing to the given stream, using the same logging level for all loggers
 */
final class PrintlnLoggerFactory implements ILoggerFactory {
	private final Level level;
	private final PrintStream out;
	private final String id;
	
	/**
	 * Constructs a new factory with specified log level, logging to the given stream
	 * @param level minimum level to be logged
	 * @param out the stream to print to
	 * @param id the backend identifier of this factory
	 */
	PrintlnLoggerFactory(Level level, PrintStream out, String id) {
		this.level = level;
		this.out = out;
		this.id = id;
	}
	
	@Override public Logger getLogger(String name) {
		return new PrintlnLogger(level, out, name);
	}

	@Override
	public String getBackendIdentifier() {
		return id;
	}
}

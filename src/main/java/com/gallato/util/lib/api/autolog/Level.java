package com.gallato.util.lib.api.autolog;

/**
 * Logging levels, from the most detailed to the most severe.
 */
public enum Level {
	TRACE, DEBUG, INFO, WARN, ERROR, FATAL;

	public boolean isGreaterOrEqual(Level other) {
		return ordinal() >= other.ordinal();
	}
}

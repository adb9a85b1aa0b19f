package com.gallato.util.lib.api.autolog;

/**
 * A logging backend, found by Logger through ServiceLoader.
 */
public interface ILoggerFactory {
	Logger getLogger(String name);

	String getBackendIdentifier();
}

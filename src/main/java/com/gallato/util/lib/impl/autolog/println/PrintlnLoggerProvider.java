package com.gallato.util.lib.impl.autolog.println;

import com.gallato.util.lib.api.autolog.ILoggerFactory;
import com.gallato.util.lib.api.autolog.Level;
import com.gallato.util.lib.api.autolog.Logger;

/**
 * The service entry for the println backend: INFO and above to System.out.
 */
public class PrintlnLoggerProvider implements ILoggerFactory {
	private final ILoggerFactory factory = new PrintlnLoggerFactory(Level.INFO, System.out, "println");

	@Override
	public Logger getLogger(String name) {
		return factory.getLogger(name);
	}

	@Override
	public String getBackendIdentifier() {
		return factory.getBackendIdentifier();
	}
}

package com.gallato.util.lib.api.exceptions;

import java.net.URI;

/**
 * Thrown when reading from the given URI timed out.
 */
public class TimeOutException extends Exception {
	private static final long serialVersionUID = 1L;

	public TimeOutException(URI uri) {
		super("Time out reading " + uri);
	}
}

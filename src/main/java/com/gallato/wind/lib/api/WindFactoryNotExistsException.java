/*
 * Checked exception WindLocator throws when ServiceLoader finds no estimator factory.
 */
package com.gallato.wind.lib.api;

public class WindFactoryNotExistsException extends Exception {
	private static final long serialVersionUID = 1L;

	public WindFactoryNotExistsException(String message) {
		super(message);
	}
}

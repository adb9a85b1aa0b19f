/*
 * Checked exception wrapping a cause, declared by the class loader manager's add methods.
 */
package com.gallato.util.lib.api.classloader;

public class ClassLoaderException extends Exception {
	private static final long serialVersionUID = 1L;

	public ClassLoaderException(Throwable cause) {
		super(cause);
	}
}

/*
 * Checked exception that is built from a message text only.
 */
package com.gallato.model.lib.api.event;

public class RaceLoadingException extends Exception {
	private static final long serialVersionUID = 1L;

	public RaceLoadingException(String message) {
		super(message);
	}
}

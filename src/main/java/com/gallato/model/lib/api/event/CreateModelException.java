/*
 * Checked exception for failures while building model objects. It carries either a message or a
 * cause, and IEventFactory's create methods declare it.
 */
package com.gallato.model.lib.api.event;

public class CreateModelException extends Exception {
	private static final long serialVersionUID = 1L;

	public CreateModelException(String message) {
		super(message);
	}

	public CreateModelException(Throwable cause) {
		super(cause);
	}
}

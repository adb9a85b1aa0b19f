package com.gallato.subscription.lib.api;

/**
 * Thrown when a subscriber cannot be created (no race, no data provider for its URIs...).
 */
public class SubscriberInitializationException extends Exception {

	public SubscriberInitializationException(String message) {
		super(message);
	}

	public SubscriberInitializationException(Throwable cause) {
		super(cause);
	}
}

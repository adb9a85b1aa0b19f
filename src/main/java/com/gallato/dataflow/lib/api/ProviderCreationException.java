package com.gallato.dataflow.lib.api;

/**
 * Exception that is thrown if there was a problem creating an instance of IStoredDataProvider or ILiveDataProvider
 */
public class ProviderCreationException extends Exception {

	private String clientName;

	public ProviderCreationException(Exception cause) {
		super(cause);
	}

	public ProviderCreationException(String message) {
		super(message);
	}

	@Override
	public String getMessage() {
		// Without a cause, the message passed to the String constructor is used. With a cause,
		// only the cause's message is shown, and it reads "null" if the cause has none.
		if (getCause() == null) {
			return "Error creating a provider: " + super.getMessage();
		}
		return "Error creating a provider: " + getCause().getMessage();
	}
}

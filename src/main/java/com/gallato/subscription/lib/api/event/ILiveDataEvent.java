package com.gallato.subscription.lib.api.event;

/**
 * A change of the live connection.
 */
public interface ILiveDataEvent {

	enum StatusType {
		Connected, Disconnected, Error
	}

	StatusType getStatusType();

	/** The error message of an Error, else null */
	String getErrorMsgs();
}

package com.gallato.subscription.lib.api.event;

/**
 * A step of the loading of the stored data.
 */
public interface IStoredDataEvent {

	enum Type {
		Begin, Progress, End, Error
	}

	Type getType();

	/** The loaded fraction (0 to 1) of a Progress, else -1 */
	float getProgress();

	/** The error message of an Error, else null */
	String getError();
}

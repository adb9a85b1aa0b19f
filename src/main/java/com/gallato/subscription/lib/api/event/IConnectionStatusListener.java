package com.gallato.subscription.lib.api.event;

/**
 * Told how the live connection and the loading of the stored data go.
 */
public interface IConnectionStatusListener {

	void gotLiveDataEvent(ILiveDataEvent event);

	void gotStoredDataEvent(IStoredDataEvent event);

	/** The subscriber has no more data to deliver; source is the subscribed event or race */
	void stopped(Object source);
}

package com.gallato.calculation.lib.api.subscription;

/**
 * State of the live and stored data connections, sent with a "subscriber_error" event. A status
 * is 0 when the channel is not used, 1 without error, 2 for an error before any connection and 3
 * for an error after one.
 */
public interface IDataSubscriberStatus {

	int getLiveDataStatus();

	int getLiveDataPort();

	int getStoredDataStatus();

	int getStoredDataPort();
}

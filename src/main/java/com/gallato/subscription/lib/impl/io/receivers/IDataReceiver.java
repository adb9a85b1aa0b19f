package com.gallato.subscription.lib.impl.io.receivers;

/**
 * Receives the data of a type controller.
 */
public interface IDataReceiver {

	/** Sends what is known without the data sources (e.g. from the race's parameters) */
	void sendStaticInformation();
}

package com.gallato.calculation.lib.api.subscription;

import com.gallato.calculation.lib.api.data.IGPSDataHandler;
import com.gallato.common.lib.api.observer.Observable;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.subscription.lib.api.IEventSubscriber;
import com.gallato.subscription.lib.api.IRaceSubscriber;
import com.gallato.subscription.lib.api.SubscriberInitializationException;

import java.util.UUID;

/**
 * Subscribes to a race's data and feeds it into the event data.
 */
public interface IDataSubscriber extends Observable {

	/**
	 * @param competitors the competitors to subscribe, null for all
	 */
	void initialize(IRace race, IDataLoadingProgress dataLoadingProgress, UUID... competitors)
			throws SubscriberInitializationException;

	void start();

	void stop();

	/** @return the handler the competitors' positions are given to */
	IGPSDataHandler getDataHandler();

	IEventSubscriber getEventSubscriber();

	IRaceSubscriber getRaceSubscriber();
}

package com.gallato.subscription.lib.api;

import com.gallato.subscription.lib.api.competitor.ICompetitorsListener;
import com.gallato.subscription.lib.api.control.IControlsListener;
import com.gallato.subscription.lib.api.event.IServerTimeListener;
import com.gallato.subscription.lib.api.race.IRacesListener;

/**
 * Subscriber of the data of a whole event.
 */
public interface IEventSubscriber {

	/** Starts the delivery of the subscribed data */
	void start();

	/** Stops the delivery and closes the connections */
	void stop();

	void subscribeCompetitors(ICompetitorsListener listener);

	void subscribeControls(IControlsListener listener);

	void subscribeRaces(IRacesListener listener);

	void subscribeServerTime(IServerTimeListener listener);
}

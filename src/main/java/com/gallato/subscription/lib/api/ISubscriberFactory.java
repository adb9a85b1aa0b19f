package com.gallato.subscription.lib.api;

import com.gallato.model.lib.api.event.IEvent;
import com.gallato.model.lib.api.event.IRace;

import java.net.URI;

/**
 * Creates the subscribers of events and races.
 */
public interface ISubscriberFactory {

	IEventSubscriber createEventSubscriber(IEvent event) throws SubscriberInitializationException;

	IEventSubscriber createEventSubscriber(IEvent event, URI tcpHost, URI tcpHostStored)
			throws SubscriberInitializationException;

	IRaceSubscriber createRaceSubscriber(URI raceUri) throws SubscriberInitializationException;

	IRaceSubscriber createRaceSubscriber(URI eventUri, URI raceUri, URI paramConfiguration)
			throws SubscriberInitializationException;

	IRaceSubscriber createRaceSubscriber(IRace race) throws SubscriberInitializationException;

	IRaceSubscriber createRaceSubscriber(IRace race, URI tcpHost, URI tcpHostStored)
			throws SubscriberInitializationException;

	IRaceSubscriber createRaceSubscriber(IRace race, URI wsHost) throws SubscriberInitializationException;

	/** The user id the subscribers created from now on sign in with */
	void setUserId(String userId);

	/** Forgets the race subscribers that are running */
	void clean();
}

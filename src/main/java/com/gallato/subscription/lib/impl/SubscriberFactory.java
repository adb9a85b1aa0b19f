/*
 * Creates event and race subscribers and keeps a list of race subscribers that have been started.
 * Each race subscriber built here receives the current user id and a data controller: either a TCP
 * one built from live and stored URIs with position caching forbidden, or a WebSocket one built
 * from a single URI. Creating a subscriber does not add it to the list; RaceSubscriber.start and
 * stop call start and stop here, and clean empties the list without stopping anything.
 */
package com.gallato.subscription.lib.impl;

import com.gallato.model.lib.api.ModelLocator;
import com.gallato.model.lib.api.event.CreateModelException;
import com.gallato.model.lib.api.event.IEvent;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.subscription.lib.api.IEventSubscriber;
import com.gallato.subscription.lib.api.IRaceSubscriber;
import com.gallato.subscription.lib.api.ISubscriberFactory;
import com.gallato.subscription.lib.api.SubscriberInitializationException;
import com.gallato.util.lib.api.autolog.Logger;
import com.gallato.util.lib.api.programparameters.IParameterSet;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SubscriberFactory implements ISubscriberFactory {

	private static final Logger LOGGER = Logger.getLogger(SubscriberFactory.class);

	private String userId;

	private List<RaceSubscriber>	raceSubscribers;

	public SubscriberFactory() {
		// Null until setUserId is called; subscribers created before that receive null, and a
		// later call does not change subscribers already made.
		this.userId = null;
		// The list is copy-on-write, and every access here is also synchronized on it.
		this.raceSubscribers= new CopyOnWriteArrayList<RaceSubscriber>();
	}

	@Override
	public IEventSubscriber createEventSubscriber(IEvent event) throws SubscriberInitializationException {
		return createEventSubscriber(event, event.getLiveURI(), event.getStoredURI());
	}


	@Override
	public IEventSubscriber createEventSubscriber(IEvent event, URI tcpHost, URI tcpHostStored) throws SubscriberInitializationException {
		return new EventSubscriber(event, this.userId, tcpHost, tcpHostStored);
	}


	@Override
	public IRaceSubscriber createRaceSubscriber(URI raceUri) throws SubscriberInitializationException {
		IRace race;
		try {
			// Model creation errors are wrapped in SubscriberInitializationException, so callers
			// see only that checked exception.
			race = ModelLocator.getEventFactory().createRace(raceUri);
		} catch (CreateModelException e) {
			throw new SubscriberInitializationException(e);
		}
		return createRaceSubscriber(race);
	}

	@Override
	public IRaceSubscriber createRaceSubscriber(URI eventUri, URI raceUri, URI paramConfiguration) throws SubscriberInitializationException {
		IRace race;
		try {
			race = ModelLocator.getEventFactory().createRace(raceUri);
		} catch (CreateModelException e) {
			throw new SubscriberInitializationException(e);
		}
		return createRaceSubscriber(race,race.getLiveURI(),race.getStoredURI());

	}

	@Override
	public IRaceSubscriber createRaceSubscriber(IRace race, URI tcpHost, URI tcpHostStored) throws SubscriberInitializationException {
		RaceSubscriber raceSubscriber = new RaceSubscriber(race.getEvent(), race, this.userId);
		// The race itself is passed as the controller's object argument, and true forbids position
		// caching.
		raceSubscriber.createNewTCPDataController(tcpHost, tcpHostStored,  race, true);
		return raceSubscriber;
	}

	@Override
	public IRaceSubscriber createRaceSubscriber(IRace race, URI wsHost) throws SubscriberInitializationException {
		RaceSubscriber raceSubscriber = new RaceSubscriber(race.getEvent(), race, this.userId);
		raceSubscriber.createNewWSDataController(wsHost, race);
		return raceSubscriber;
	}

	public List<RaceSubscriber> getRaceSubscribers() {
		synchronized(this.raceSubscribers){
			// Returns a separate ArrayList, so callers can modify the copy without touching the
			// registry.
			return new ArrayList<RaceSubscriber>(this.raceSubscribers);
		}
	}

	public void stop(RaceSubscriber raceSubscriber){
		synchronized(this.raceSubscribers){
			// Removing a subscriber that is not listed leaves the list unchanged.
			this.raceSubscribers.remove(raceSubscriber);
		}
	}

	public void start(RaceSubscriber raceSubscriber){
		synchronized(this.raceSubscribers){
			// There is no duplicate check: starting the same subscriber twice lists it twice, and
			// one stop removes only one of those entries.
			this.raceSubscribers.add(raceSubscriber);
		}
	}


	@Override
	public IRaceSubscriber createRaceSubscriber(IRace race) throws SubscriberInitializationException {
		URI liveTcpHost = race.getLiveURI();
		URI storedTcpHost = race.getStoredURI();
		// The parameter set is checked only when both URIs are null. A non-null set that is not
		// ready throws; otherwise a warning is logged. Example: live null, stored null, set ready,
		// gives a warning and then a TCP controller created with null and null.
		if ((liveTcpHost == null) && (storedTcpHost == null)) {
			IParameterSet programParameters = race.getParameterSet();
			if ((programParameters != null) && (!programParameters.isReady())) {
				throw new SubscriberInitializationException("Impossible to download the parameters file for this race");
			}

			LOGGER.warn("Race without live-uri/stored-uri. Nothing to load");
			return createRaceSubscriber(race,race.getLiveURI(),race.getStoredURI());
		}
		return createRaceSubscriber(race,race.getLiveURI(),race.getStoredURI());
	}

	@Override
	public void setUserId(String userId) {
		this.userId=userId;
	}

	@Override
	public void clean() {
		synchronized(this.raceSubscribers){
			// Clears only the registry; the listed subscribers are not stopped, and a later stop
			// call on one of them removes nothing.
			this.raceSubscribers.clear();
		}
	}
}

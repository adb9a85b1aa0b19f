/*
 * Overloads of createRace take either a URI to read or an already parsed IParameterSet. They can
 * add a timeout, live and stored URIs, or both, and only the timed forms also declare
 * TimeOutException.
 */
package com.gallato.model.lib.api.event;

import com.gallato.util.lib.api.exceptions.TimeOutException;
import com.gallato.util.lib.api.programparameters.IParameterSet;

import java.net.URI;
import java.util.List;

/**
 * Builds events and races from params files and JSON listings.
 */
public interface IEventFactory {
	int getDefaultTimeOut();

	IRace createRace(URI uri) throws CreateModelException;

	IRace createRace(URI uri, int timeout) throws CreateModelException, TimeOutException;

	IRace createRace(URI uri, URI liveUri, URI storedUri) throws CreateModelException;

	IRace createRace(URI uri, int timeout, URI liveUri, URI storedUri) throws CreateModelException, TimeOutException;

	IRace createRace(IParameterSet params) throws CreateModelException;

	IRace createRace(IParameterSet params, URI liveUri, URI storedUri) throws CreateModelException;

	IEvent createEvent(URI uri) throws CreateModelException;

	List<IEvent> createEvents(URI uri) throws CreateModelException;

	List<IEvent> createEventsForClubs(URI uri) throws CreateModelException;

	/**
	 * ModelLocator hands out one shared factory whose caches keep model objects' identity, so
	 * clearing them affects every caller of that factory.
	 */
	void deleteCache();
}

/*
 * Callback contract for changes to an event's races: add, update or delete by id, reload, abandon
 * and start-tracking signals, and a data-source switch carrying the stored and live URIs.
 */
package com.gallato.subscription.lib.api.race;

import com.gallato.model.lib.api.event.DataSource;
import com.gallato.model.lib.api.event.IRace;

import java.net.URI;
import java.util.UUID;

/**
 * Told when the event's races change.
 */
public interface IRacesListener {

	void addRace(IRace race);

	void updateRace(IRace race);

	void deleteRace(UUID id);

	void reloadRace(UUID raceId);

	void abandonRace(UUID raceId);

	void startTracking(UUID raceId);

	void dataSourceChanged(IRace race, DataSource lastDataSource, URI storedUri, URI liveUri);
}

package com.gallato.subscription.lib.api.race;

import com.gallato.model.lib.api.event.IRaceCompetitor;

import java.util.UUID;

/**
 * Told when the race's competitors are added, changed or removed.
 */
public interface IRaceCompetitorListener {

	void addRaceCompetitor(IRaceCompetitor raceCompetitor);

	void updateRaceCompetitor(IRaceCompetitor raceCompetitor);

	void deleteRaceCompetitor(UUID id);

	/** The competitor's positions after the given offset are no longer valid */
	void removeOffsetPositions(UUID competitorId, int offset);
}

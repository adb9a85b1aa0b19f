package com.gallato.subscription.lib.api.competitor;

import com.gallato.model.lib.api.event.ICompetitor;

import java.util.UUID;

/**
 * Told when the event's competitors are added, changed or removed.
 */
public interface ICompetitorsListener {

	void addCompetitor(ICompetitor competitor);

	void updateCompetitor(ICompetitor competitor);

	void deleteCompetitor(UUID id);
}

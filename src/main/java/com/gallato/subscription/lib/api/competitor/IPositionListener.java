package com.gallato.subscription.lib.api.competitor;

import com.gallato.model.lib.api.data.IPosition;
import com.gallato.model.lib.api.event.IRaceCompetitor;

/**
 * Receives the raw positions of the race's competitors.
 */
public interface IPositionListener {

	void gotPosition(IRaceCompetitor raceCompetitor, IPosition position);
}

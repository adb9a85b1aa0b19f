package com.gallato.subscription.lib.api.competitor;

import com.gallato.model.lib.api.data.IPositionSnapped;
import com.gallato.model.lib.api.event.IRaceCompetitor;

/**
 * Receives the competitors' positions snapped to the route, with their offset along it.
 */
public interface IPositionSnappedListener {

	void gotPositionSnapped(IRaceCompetitor raceCompetitor, IPositionSnapped position);
}

package com.gallato.subscription.lib.api.competitor;

import com.gallato.model.lib.api.event.IRaceCompetitor;

/**
 * Receives the competitors' offsets along the route.
 */
public interface IPositionOffsetListener {

	/**
	 * @param time
	 *            time of the offset (ms UTC)
	 * @param offset
	 *            distance along the route in metres
	 */
	void gotPositionOffset(IRaceCompetitor raceCompetitor, long time, double offset);
}

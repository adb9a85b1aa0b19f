package com.gallato.calculation.lib.api.data;

import com.gallato.model.lib.api.data.IPosition;

import java.util.UUID;

/**
 * Receives the positions of the competitors.
 */
public interface IGPSDataHandler {

	/**
	 * @param distance the distance travelled (M) at this position
	 */
	void newCompetitorPos(UUID competitorId, long timestamp, IPosition pos, double distance);
}

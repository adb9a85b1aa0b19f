package com.gallato.calculation.lib.api.data;

import com.gallato.calculation.lib.api.filter.IGPSFilter;
import com.gallato.map.lib.api.IMapProj;
import com.gallato.model.lib.api.data.IPosition;

import java.util.UUID;

/**
 * The track of one competitor: its positions in time order, passed through the registered filters
 * as they arrive. Positions between two samples are interpolated.
 */
public interface IGPSDataSet {

	void registerGPSFilter(IGPSFilter filter);

	/**
	 * @return the position at the given time, interpolated between samples, or null before the
	 *         first sample
	 */
	IPosition getPos(long timems);

	/**
	 * Like getPos, and remembers the time and the position as the current ones.
	 */
	IPosition getCurrentPos(long timems);

	IPosition getCurrentPos();

	long getCurrentTimems();

	IPosition getPositionByDistance(double m);

	IPosition interpolateGPSPos(long timems, IPosition from, IPosition prev);

	IPosition getOlderPosition();

	IMapProj getMapProj();

	/**
	 * Removes the positions whose distance M is above maxDistance.
	 */
	void removeAfter(int maxDistance);

	void clean();

	/**
	 * Adds a sample in time order and passes it to the filters.
	 */
	void newCompetitorPos(UUID competitorId, long samplingtime, IPosition position, double offset);
}

package com.gallato.calculation.lib.api.data;

/**
 * Result item of a route sport, where progress is the distance travelled along the route.
 */
public interface IRouteResultItem extends IResultItem {

	/** @return the distance to the finish in meters, Double.MAX_VALUE when unknown */
	@Override
	Double getDistToFinish();
}

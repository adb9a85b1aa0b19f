package com.gallato.model.lib.api.data;

/**
 * A position snapped onto a route, with its offset along the route.
 */
public interface IPositionSnapped extends IPosition {
	double getOffset();
}

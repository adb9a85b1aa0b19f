package com.gallato.model.lib.api.spatial;

/**
 * A point in a plane (x, y) with height z and measure m.
 */
public interface ICoordinate {
	double getX();

	double getY();

	double getZ();

	double getM();

	double distance(ICoordinate other);

	/**
	 * Distance from this point to the segment between the two points.
	 */
	double distance(ICoordinate segmentStart, ICoordinate segmentEnd);

	double distanceSq(ICoordinate other);
}

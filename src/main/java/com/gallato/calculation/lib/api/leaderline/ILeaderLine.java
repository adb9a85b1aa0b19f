package com.gallato.calculation.lib.api.leaderline;

import com.gallato.map.lib.api.IMapProj;
import com.gallato.model.lib.api.spatial.ICoordinate;

/**
 * The line through the leader across the leg it is sailing. All points are projected coordinates.
 */
public interface ILeaderLine {

	/**
	 * @return true if a line could be placed at the given time
	 */
	boolean calculate(IMapProj projection, long timestamp);

	ICoordinate getPoint1();

	ICoordinate getPoint2();

	ICoordinate getLineCenterPoint();

	ICoordinate getPrevControlPosition();

	ICoordinate getNextControlCenterPosition();

	ICoordinate[] getNextControlPosition();

	/**
	 * @param distance the distance from the next control back along the leg
	 */
	ICoordinate[] getPerpendicularLine(double distance, boolean allowOutsideSegment);
}

package com.gallato.calculation.lib.impl;

import com.cydanex.mapprojections.MathUtilities;
import com.gallato.model.lib.api.spatial.ICoordinate;
import com.vividsolutions.jts.geom.Coordinate;

/**
 * Distance left to round a mark, for boats close to it. A boat has rounded the mark when it
 * reaches the outer angle point: on the bisector of the angle between the leg it comes from and
 * the leg it goes to, outside the turn, as far from the mark as the boat is. The distance to that
 * point is never taken as more than the distance to the mark, so it carries on from it. All
 * coordinates are projected, in meters.
 */
public class RankCalculator {

	/**
	 * Rounding a gate: the boat turns around the gate mark nearer to it.
	 */
	public double calculateDistToOuterAngle(ICoordinate nextMark, ICoordinate lastPassing, ICoordinate boat,
			ICoordinate gateMark1, ICoordinate gateMark2, ICoordinate nextNextMark, double distToNextControl) {
		ICoordinate turningMark = boat.distance(gateMark1) <= boat.distance(gateMark2) ? gateMark1 : gateMark2;
		return calculateDistToOuterAngle(turningMark, lastPassing, boat, nextNextMark, distToNextControl, null);
	}

	/**
	 * Rounding a single mark.
	 * 
	 * @param unused not read
	 */
	public double calculateDistToOuterAngle(ICoordinate nextMark, ICoordinate lastPassing, ICoordinate boat,
			ICoordinate nextNextMark, double distToNextControl, ICoordinate unused) {
		Coordinate mark = toCoordinate(nextMark);
		Coordinate outerAngle = MathUtilities.calculateProjectedBisector(toCoordinate(lastPassing), mark,
				toCoordinate(nextNextMark), mark.distance(toCoordinate(boat))).p1;
		double distToOuterAngle = toCoordinate(boat).distance(outerAngle);
		// A straight course or a mark on the last passing leaves no angle to round.
		if (Double.isNaN(distToOuterAngle) || distToOuterAngle > distToNextControl) {
			return distToNextControl;
		}
		return distToOuterAngle;
	}

	private static Coordinate toCoordinate(ICoordinate coordinate) {
		return new Coordinate(coordinate.getX(), coordinate.getY());
	}
}

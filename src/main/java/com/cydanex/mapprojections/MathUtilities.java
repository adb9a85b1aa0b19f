package com.cydanex.mapprojections;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.LineSegment;

/**
 * This class contains math helper methods for line segments etc.
 *
 */
public class MathUtilities {

	/**
	 * This returns a line segment that starts at vertexCoordinate and follows
	 * the bisector of the angle formed by previousCoordinate, vertexCoordinate
	 * and nextCoordinate.
	 * 
	 * @param previousCoordinate
	 * @param vertexCoordinate
	 * @param nextCoordinate
	 * @param length
     *            what is the length of the line segment (starting at
     *            vertexCoordinate) that we need.
	 * @return a line segment along the bisector.
	 */
	public static LineSegment calculateProjectedBisector(Coordinate previousCoordinate, Coordinate vertexCoordinate,
			Coordinate nextCoordinate, double length) {
	    
		// Split point on the opposite side, proportional to the adjacent side lengths:
	
		double DistVertexToPrevious = vertexCoordinate.distance(previousCoordinate);
	    // By the angle bisector theorem, the bisector from the vertex splits previous-next in the
	    // ratio of the adjacent sides. For example, |VP| = 3 and |VN| = 1 give 0.75, three
	    // quarters of the way from previous to next. If both distances are zero, the division is
	    // 0/0.
	    double splitRatio = DistVertexToPrevious / (vertexCoordinate.distance(nextCoordinate) + DistVertexToPrevious);
		Coordinate splitPtOnTraj = new Coordinate(previousCoordinate.x + (nextCoordinate.x - previousCoordinate.x) * splitRatio, previousCoordinate.y + splitRatio * (nextCoordinate.y - previousCoordinate.y));
	
		// direction from the split point to the vertex:
	    double varNormal_x = vertexCoordinate.x - splitPtOnTraj.x;
	    // This vector points from the opposite side toward the vertex, so the result runs along
	    // the bisector past the vertex, away from the triangle. If the vertex lies on the
	    // previous-next segment, the split point equals the vertex and this vector has zero
	    // length.
	    double varNormal_y = vertexCoordinate.y - splitPtOnTraj.y;

		// point on the bisector beyond the vertex:
		Coordinate ptOnNormal = new Coordinate(vertexCoordinate.x + varNormal_x, vertexCoordinate.y + varNormal_y);
	
		// ptOnNormal sits only |split - vertex| from the vertex. Extrapolation lets the requested
		// length go beyond it.
		return new LineSegment(vertexCoordinate,
				pointAlongSegment(vertexCoordinate, ptOnNormal, length, true));
	}

	/**
	 * Returns the point distanceFromSegmentStart along the line from start toward end. At or
	 * before the start, and at or past the end when not extrapolating, it returns the start object
	 * itself, not a copy.
	 */
	public static Coordinate pointAlongSegment(Coordinate startSegmentCoordinate, Coordinate endSegmentCoordinate,
			double distanceFromSegmentStart, boolean isExtrapolation) {
		Coordinate result;
	
	    double distance = startSegmentCoordinate.distance(endSegmentCoordinate);
	    double percentage = distanceFromSegmentStart / distance;
	
		if (percentage <= 0.0) {
			result = startSegmentCoordinate;
		} else if (percentage >= 1.0 && isExtrapolation == false) {
			result = startSegmentCoordinate;
		} else {
	        double x = startSegmentCoordinate.x + (endSegmentCoordinate.x - startSegmentCoordinate.x) * percentage;
	        double y = startSegmentCoordinate.y + (endSegmentCoordinate.y - startSegmentCoordinate.y) * percentage;
			result = new Coordinate(x, y);
		}
	
		return result;
	}

}

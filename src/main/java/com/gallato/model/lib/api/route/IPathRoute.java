package com.gallato.model.lib.api.route;

import com.gallato.model.lib.api.spatial.ICoordinate;
import com.vividsolutions.jts.geom.LineSegment;

import java.util.List;

/**
 * A route given as a polyline of lon/lat segments.
 */
public interface IPathRoute extends IRoute {
	List<LineSegment> getSegments();

	/**
	 * Length in metres.
	 */
	double getLength();

	/**
	 * The point at the given distance in metres along the path: x = lon, y = lat, m = the
	 * distance.
	 */
	ICoordinate locateAlong(double m);
}

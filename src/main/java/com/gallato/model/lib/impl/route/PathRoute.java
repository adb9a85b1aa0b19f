package com.gallato.model.lib.impl.route;

import com.cydanex.mapprojections.IProjection;
import com.gallato.model.lib.api.route.IPathRoute;
import com.gallato.model.lib.api.spatial.ICoordinate;
import com.gallato.model.lib.api.spatial.IExtent;
import com.gallato.model.lib.impl.metadata.AbstractMetadataContainer;
import com.gallato.model.lib.impl.spatial.Coordinate;
import com.gallato.model.lib.impl.spatial.Extent;
import com.vividsolutions.jts.geom.LineSegment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A route along a polyline of lon/lat segments (none when only its controls are known); distances
 * along it are in metres. Every route of an event is one (ExtendedRouteChangesReceiver).
 */
public class PathRoute extends AbstractMetadataContainer implements IPathRoute {
	private List<LineSegment> segments = new ArrayList<LineSegment>();

	public PathRoute(UUID id, String name) {
		super(id, name);
	}

	@Override
	public List<LineSegment> getSegments() {
		return segments;
	}

	public void setSegments(List<LineSegment> segments) {
		this.segments = segments;
	}

	/**
	 * The box of the path.
	 */
	@Override
	public IExtent getExtent() {
		Extent extent = new Extent();
		for (LineSegment segment : segments) {
			extent.addPoint(segment.p0.x, segment.p0.y);
			extent.addPoint(segment.p1.x, segment.p1.y);
		}
		return extent;
	}

	@Override
	public double getLength() {
		double length = 0;
		for (LineSegment segment : getSegments()) {
			length += IProjection.distanceMetersApp(segment.p0, segment.p1);
		}
		return length;
	}

	/**
	 * Null when m is not on the path (below 0, beyond its end, or NaN).
	 */
	@Override
	public ICoordinate locateAlong(double m) {
		if (!(m >= 0)) {
			return null;
		}
		double walked = 0;
		for (LineSegment segment : getSegments()) {
			double segmentLength = IProjection.distanceMetersApp(segment.p0, segment.p1);
			if (walked + segmentLength >= m) {
				double fraction = segmentLength == 0 ? 0 : (m - walked) / segmentLength;
				double z = Double.isNaN(segment.p0.z) || Double.isNaN(segment.p1.z) ? 0
						: segment.p0.z + (segment.p1.z - segment.p0.z) * fraction;
				return new Coordinate(segment.p0.x + (segment.p1.x - segment.p0.x) * fraction,
						segment.p0.y + (segment.p1.y - segment.p0.y) * fraction, z, m);
			}
			walked += segmentLength;
		}
		return null;
	}
}

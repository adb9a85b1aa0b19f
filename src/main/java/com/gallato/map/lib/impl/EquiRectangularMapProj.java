/*
 * Implements IMapProj by wrapping a library EquiRectangular projection, converting its own
 * coordinate and position types to and from JTS Coordinates with x as longitude and y as latitude.
 * Projection calls depend on the origin set through setCenter and the standard parallel given at
 * construction. The distance methods go through a static IProjection formula and use neither.
 */
package com.gallato.map.lib.impl;

import com.cydanex.mapprojections.EquiRectangular;
import com.cydanex.mapprojections.IProjection;
import com.gallato.map.lib.api.IMapProj;
import com.gallato.model.lib.api.data.IPosition;
import com.gallato.model.lib.api.spatial.ICoordinate;
import com.gallato.model.lib.impl.data.Position;
import com.gallato.model.lib.impl.spatial.Coordinate;

/**
 * IMapProj on the cydanex equirectangular projection; distances use its local planar formula.
 */
public class EquiRectangularMapProj implements IMapProj {

	private static final double METERS_PER_NAUTICAL_MILE = 1852.0;

	private final EquiRectangular projection;

	public EquiRectangularMapProj(double standardParallel) {
		projection = new EquiRectangular(standardParallel);
	}

	@Override
	public void setCenter(double lon, double lat) {
		// A new origin changes later projections both ways but not distances.
		projection.SetOriginLonLat(new com.vividsolutions.jts.geom.Coordinate(lon, lat));
	}

	@Override
	public ICoordinate geoToProj(double lon, double lat) {
		com.vividsolutions.jts.geom.Coordinate c = projection.geoToProj(new com.vividsolutions.jts.geom.Coordinate(lon, lat));
		return new Coordinate(c.x, c.y);
	}

	/**
	 * Height and m of the position pass through as z and m.
	 */
	@Override
	public ICoordinate geoToProj(IPosition pos) {
		ICoordinate c = geoToProj(pos.getLongitude(), pos.getLatitude());
		return new Coordinate(c.getX(), c.getY(), pos.getHeight(), pos.getM());
	}

	@Override
	public IPosition projToGeo(ICoordinate coordinate) {
		com.vividsolutions.jts.geom.Coordinate c = projection.projToGeo(new com.vividsolutions.jts.geom.Coordinate(coordinate.getX(), coordinate.getY()));
		// Longitude and latitude come back in the JTS coordinate's x and y.
		return new Position(0, c.x, c.y, 0, 0, 0);
	}

	@Override
	public double distanceMeters(IPosition p1, IPosition p2) {
		return distanceMeters(p1.getLongitude(), p1.getLatitude(), p2.getLongitude(), p2.getLatitude());
	}

	@Override
	public double distanceMeters(double lon1, double lat1, double lon2, double lat2) {
		// The square root of the squared distance, so both methods agree.
		return Math.sqrt(distanceMeters2(lon1, lat1, lon2, lat2));
	}

	@Override
	public double distanceMeters2(double lon1, double lat1, double lon2, double lat2) {
		return IProjection.distanceMeters2App(new com.vividsolutions.jts.geom.Coordinate(lon1, lat1),
				new com.vividsolutions.jts.geom.Coordinate(lon2, lat2));
	}

	@Override
	public double distanceInNauticalMilles(IPosition p1, IPosition p2) {
		// Metres over 1852, so 3704 m gives 2.0 nautical miles.
		return distanceMeters(p1, p2) / METERS_PER_NAUTICAL_MILE;
	}
}

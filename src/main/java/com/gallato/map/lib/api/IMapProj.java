package com.gallato.map.lib.api;

import com.gallato.model.lib.api.data.IPosition;
import com.gallato.model.lib.api.spatial.ICoordinate;

/**
 * A map projection onto a local plane in metres, x east and y north of the centre.
 */
public interface IMapProj {
	void setCenter(double lon, double lat);

	ICoordinate geoToProj(double lon, double lat);

	ICoordinate geoToProj(IPosition pos);

	/**
	 * The position of a projected point (time 0).
	 */
	IPosition projToGeo(ICoordinate coordinate);

	double distanceMeters(IPosition p1, IPosition p2);

	double distanceMeters(double lon1, double lat1, double lon2, double lat2);

	/**
	 * The squared distance in square metres.
	 */
	double distanceMeters2(double lon1, double lat1, double lon2, double lat2);

	double distanceInNauticalMilles(IPosition p1, IPosition p2);
}

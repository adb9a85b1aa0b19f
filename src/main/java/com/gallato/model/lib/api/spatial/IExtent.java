package com.gallato.model.lib.api.spatial;

/**
 * A lon/lat box given by its upper-left and lower-right corners.
 */
public interface IExtent {
	double getULLat();

	double getULLon();

	double getLRLat();

	double getLRLon();

	double getCenterLat();

	double getCenterLon();

	boolean isValid();
}

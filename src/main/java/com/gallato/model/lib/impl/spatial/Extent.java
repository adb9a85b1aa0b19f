package com.gallato.model.lib.impl.spatial;

import com.gallato.model.lib.api.spatial.IExtent;

/**
 * A lon/lat box: upper-left is (min lon, max lat), lower-right (max lon, min lat). Until a point
 * is added the corners hold the unset marks Double.MIN_VALUE (ULLat, LRLon) and Double.MAX_VALUE
 * (ULLon, LRLat), and the extent is not valid.
 */
public class Extent implements IExtent {
	private double ulLat = Double.MIN_VALUE;
	private double ulLon = Double.MAX_VALUE;
	private double lrLat = Double.MAX_VALUE;
	private double lrLon = Double.MIN_VALUE;
	private boolean valid = false;

	public synchronized void addPoint(double lon, double lat) {
		if (!valid) {
			ulLat = lrLat = lat;
			ulLon = lrLon = lon;
			valid = true;
		} else {
			ulLat = Math.max(ulLat, lat);
			lrLat = Math.min(lrLat, lat);
			ulLon = Math.min(ulLon, lon);
			lrLon = Math.max(lrLon, lon);
		}
	}

	/**
	 * Widens this extent to hold the other one; an invalid or missing one changes nothing.
	 */
	public void addExtent(IExtent other) {
		if (other != null && other.isValid()) {
			addPoint(other.getULLon(), other.getULLat());
			addPoint(other.getLRLon(), other.getLRLat());
		}
	}

	@Override
	public double getULLat() {
		return ulLat;
	}

	@Override
	public double getULLon() {
		return ulLon;
	}

	@Override
	public double getLRLat() {
		return lrLat;
	}

	@Override
	public double getLRLon() {
		return lrLon;
	}

	@Override
	public double getCenterLat() {
		return (ulLat + lrLat) / 2;
	}

	@Override
	public double getCenterLon() {
		return (ulLon + lrLon) / 2;
	}

	@Override
	public boolean isValid() {
		return valid;
	}

	@Override
	public String toString() {
		return "Extent(" + ulLon + ", " + ulLat + " - " + lrLon + ", " + lrLat + ")";
	}
}

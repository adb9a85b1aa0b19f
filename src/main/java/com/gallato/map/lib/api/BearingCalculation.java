package com.gallato.map.lib.api;

import com.gallato.model.lib.api.data.IPosition;

/**
 * Bearings between positions, in degrees clockwise from north.
 */
public class BearingCalculation {

	/**
	 * The initial great-circle bearing from one position to the other in [0, 360), or -1 when it
	 * is undefined (a missing or identical position).
	 */
	public static double calculatePositiveNorthAngle(IPosition from, IPosition to) {
		if (from == null || to == null || (from.getLongitude() == to.getLongitude()
				&& from.getLatitude() == to.getLatitude())) {
			return -1;
		}
		double lat1 = Math.toRadians(from.getLatitude());
		double lat2 = Math.toRadians(to.getLatitude());
		double dLon = Math.toRadians(to.getLongitude() - from.getLongitude());
		double y = Math.sin(dLon) * Math.cos(lat2);
		double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
		double bearing = Math.toDegrees(Math.atan2(y, x));
		return bearing < 0 ? bearing + 360 : bearing;
	}

	/**
	 * The same angle in (-180, 180].
	 */
	public static double minus180And180Angle(double angle) {
		double result = angle % 360;
		if (result > 180) {
			result -= 360;
		} else if (result <= -180) {
			result += 360;
		}
		return result;
	}

	public static double toRadians(double degrees) {
		return Math.toRadians(degrees);
	}
}

/*
 * Base for projections between lon/lat degrees and planar metres, holding shared unit constants
 * and distance helpers. Subclasses implement geoToProj and projToGeo, and the static helpers take
 * longitude in x and latitude in y. distanceMeters works on the WGS84 ellipsoid, while the App
 * variants use a flat approximation on a sphere of radius earth_radius.
 */
package com.cydanex.mapprojections;

import com.vividsolutions.jts.geom.Coordinate;

public abstract class IProjection {

    public static final double rad2deg = (180.0 / Math.PI);
    public static final double deg2rad = (Math.PI / 180.0);
    public static final double earth_radius = 6372795.0;
    /**
     * Reciprocal of earth_radius, used to turn metres back into radians by multiplication.
     */
    public static final double i_earth_radius = 1.5691701992610778e-07;

    /**
     * WGS84 semi-major axis, flattening and eccentricity
     */
    private static final double wgs84_a = 6378137.0;
    private static final double wgs84_f = 0.0033528106647474805;
    private static final double wgs84_e2 = 0.0066943799901413165;
    private static final double wgs84_e = Math.sqrt(wgs84_e2);

    public abstract Coordinate geoToProj(Coordinate geopt);

    public abstract Coordinate projToGeo(Coordinate mappt);

    public static double distanceMeters(Coordinate pt1, Coordinate pt2) {
        return Math.sqrt(distanceMeters2(pt1, pt2));
    }

    public static double distanceMeters2(Coordinate pt1, Coordinate pt2) {
        double lon1 = pt1.x * deg2rad, lat1 = pt1.y * deg2rad, lon2 = pt2.x * deg2rad, lat2 = pt2.y * deg2rad;
        // N is the ellipsoid's prime-vertical radius at each latitude; the next lines give
        // earth-centred Cartesian points at zero height, ignoring z, so the result is the squared
        // straight chord, not the surface path. Example: lat 0, lon 0 maps to x = 6378137, y = z =
        // 0.
        double N1 = wgs84_a / Math.sqrt(1 - wgs84_e2 * Math.sin(lat1) * Math.sin(lat1));
        double N2 = wgs84_a / Math.sqrt(1 - wgs84_e2 * Math.sin(lat2) * Math.sin(lat2));
        double x1 = N1 * Math.cos(lat1) * Math.cos(lon1), y1 = N1 * Math.cos(lat1) * Math.sin(lon1), z1 = (1 - wgs84_e2) * N1 * Math.sin(lat1);
        double x2 = N2 * Math.cos(lat2) * Math.cos(lon2), y2 = N2 * Math.cos(lat2) * Math.sin(lon2), z2 = (1 - wgs84_e2) * N2 * Math.sin(lat2);

        double dx = x1 - x2, dy = y1 - y2, dz = z1 - z2;
        return (dx * dx + dy * dy + dz * dz);

    }

    // "cheating" faster version, to be used within app
    public static double distanceMetersApp(Coordinate pt1, Coordinate pt2) {
        return Math.sqrt(distanceMeters2App(pt1, pt2));
    }

    public static double distanceMeters2App(Coordinate pt1, Coordinate pt2) {

        // this version is faster (handles only 180-crossing and ignores 90 crossing and 90 near distances) and precise enough for app
        double dlon = pt1.x - pt2.x;
        // Unlike LonLat2Origin, -180 itself is shifted: pt1.x -180 and pt2.x 0 give dlon 180.
        // Example: longitudes 179 and -179 at latitude 10 give dlon -2 and dx ≈ -2 × 111226 ×
        // 0.985 ≈ -219073 m.
        if (dlon > 180.0) { // crossing 180E
            dlon -= 360.0;
        } else if (dlon <= -180.0) { // crossing 180W
            dlon += 360.0;
        }
        double dlat = pt1.y - pt2.y;
        double mean_lat = (pt1.y + pt2.y) * 0.5;

        // local planar approximation around the mean latitude:
        double dx = dlon * deg2rad * Math.cos(mean_lat * deg2rad) * earth_radius;
        double dy = dlat * deg2rad * earth_radius;

        return dx * dx + dy * dy;

    }

}

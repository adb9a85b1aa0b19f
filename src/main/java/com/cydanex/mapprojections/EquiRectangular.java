/*
 * Converts longitude/latitude in degrees to planar metres and back with an equirectangular formula
 * on a sphere of radius earth_radius. Offsets from the origin are wrapped into -180..180, then x
 * is scaled by the cosine of the standard parallel and y by the radius only. projToGeo undoes this
 * with the cached reciprocal and wraps the sum back, and z is copied unchanged both ways.
 */
package com.cydanex.mapprojections;

import com.vividsolutions.jts.geom.Coordinate;

public class EquiRectangular extends IProjection {

    private double latrad1 = 0.0;
    private double coslat1 = 1.0;
    /**
     * Reciprocal of coslat1, set alongside it so projToGeoLon multiplies rather than divides.
     */
    private double i_coslat1 = 1.0;
    private double lonOrigin = 0.0;
    private double latOrigin = 0.0;

    public EquiRectangular() {
        // dummy
    }

    public EquiRectangular(double standardParallel_deg) {
        latrad1 = standardParallel_deg * deg2rad;
        coslat1 = Math.cos(latrad1);
        i_coslat1 = 1.0 / coslat1;
    }

    /**
     * Uses the origin's latitude as the standard parallel, so the scale along x is true at the
     * origin.
     */
    public EquiRectangular(Coordinate origin) {
        latrad1 = origin.y * deg2rad;
        coslat1 = Math.cos(latrad1);
        i_coslat1 = 1.0 / coslat1;
        SetOriginLonLat(origin);
    }

    public void SetOriginLonLat(Coordinate origin) {
        lonOrigin = origin.x;
        latOrigin = origin.y;
    }

    @Override
    public Coordinate geoToProj(Coordinate geopt) {

        double dlon = LonLat2Origin(geopt.x, lonOrigin);
        double dlat = LonLat2Origin(geopt.y, latOrigin);

        Coordinate projPt = new Coordinate(geoToProjX(dlon, dlat), geoToProjY(dlon, dlat));
        // Only x and y are projected; z passes through unchanged.
        projPt.z = geopt.z;
        return projPt;
    }

    @Override
    public Coordinate projToGeo(Coordinate mappt) {

        Coordinate geoPt = new Coordinate(projToGeoLon(mappt.x, mappt.y), projToGeoLat(mappt.x, mappt.y));
        geoPt.z = mappt.z;
        return geoPt;
    }

    private double geoToProjX(double dlon, double dlat) {
        // Example: with standard parallel 60°, coslat1 is 0.5, so a 1° longitude offset gives
        // 0.01745 × 0.5 × 6372795 ≈ 55613 m.
        return dlon * deg2rad * coslat1 * earth_radius;
    }

    private double projToGeoLon(double mappt_x, double mappt_y) {
        return Origin2LonLat(mappt_x * i_earth_radius * i_coslat1 * rad2deg, lonOrigin);
    }

    private double projToGeoLat(double mappt_x, double mappt_y) {
        return Origin2LonLat(mappt_y * i_earth_radius * rad2deg, latOrigin);
    }

    private double LonLat2Origin(double lonlat, double lonlatOrigin) {
        // One 360 shift is enough for inputs in -180..180: longitude 179 with origin -179 gives
        // 358, wrapped to -2.
        double lonlatDelta = lonlat - lonlatOrigin;

        if (lonlatDelta > 180.0) {  // crossing 180E
            lonlatDelta -= 360.0;
        } else if (lonlatDelta < -180.0) { // crossing 180W
            lonlatDelta += 360.0;
        }
        return lonlatDelta;
    }

    private double Origin2LonLat(double dlonlat, double lonlatOrigin) {
        // Example: offset -2 with origin -179 sums to -181 and wraps to 179, undoing the
        // LonLat2Origin case.
        double lonlat = dlonlat + lonlatOrigin;

        if (lonlat > 180.0) { // crossing 180E
            lonlat -= 360.0;
        } else if (lonlat < -180.0) { // crossing 180W
            lonlat += 360.0;
        }
        return lonlat;
    }

    private double geoToProjY(double dlon, double dlat) {
        return dlat * deg2rad * earth_radius;
    }
}

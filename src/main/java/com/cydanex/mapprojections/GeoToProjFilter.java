/*
 * Projects each coordinate of a JTS geometry in place through the given IProjection, overwriting x
 * and y and leaving the coordinate's own z untouched.
 */
package com.cydanex.mapprojections;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.CoordinateFilter;

public class GeoToProjFilter implements CoordinateFilter {

    IProjection _mapProj;

    public GeoToProjFilter(IProjection mapProj) {
        _mapProj = mapProj;
    }

    @Override
    public void filter(Coordinate coord) {
        Coordinate projCoord = _mapProj.geoToProj(coord);
        coord.x = projCoord.x;
        coord.y = projCoord.y;
        
    }
}

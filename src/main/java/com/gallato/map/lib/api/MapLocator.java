package com.gallato.map.lib.api;

import com.gallato.map.lib.impl.EquiRectangularMapProj;

/**
 * Makes map projections by type name.
 */
public class MapLocator {

	public static final String EQUIRECTANGULAR_METERS = "eqrectm";

	/**
	 * A new projection on each call. "eqrectm" is an equirectangular projection in metres, true to
	 * scale along the standard parallel.
	 */
	public static IMapProj createMapProjection(String type, double standardParallel) {
		if (EQUIRECTANGULAR_METERS.equals(type)) {
			return new EquiRectangularMapProj(standardParallel);
		}
		throw new IllegalArgumentException("Unknown map projection " + type);
	}
}

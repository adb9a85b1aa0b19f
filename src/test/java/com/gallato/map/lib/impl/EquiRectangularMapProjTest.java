/*
 * Checks one projection and the bearing helpers against worked numbers at latitude 60. 0.01° of
 * latitude comes to about 1112 m, and 0.02° of longitude comes to about 1112 m as well, because
 * cos 60° is 0.5. It also checks the round trip back to degrees, the distance in metres and in
 * nautical miles (1112 / 1852 ≈ 0.600), and how angles are normalised.
 */
package com.gallato.map.lib.impl;

import static org.junit.Assert.assertEquals;

import com.gallato.map.lib.api.BearingCalculation;
import com.gallato.map.lib.api.IMapProj;
import com.gallato.map.lib.api.MapLocator;
import com.gallato.model.lib.api.ModelLocator;
import com.gallato.model.lib.api.data.IPosition;
import com.gallato.model.lib.api.data.IPositionFactory;
import com.gallato.model.lib.api.spatial.ICoordinate;

import org.junit.Test;

/**
 * The "eqrectm" projection gives metres east and north of its centre and back; bearings are
 * clockwise from north.
 */
public class EquiRectangularMapProjTest {

	@Test
	public void projectionDistancesAndBearings() {
		IPositionFactory positions = ModelLocator.getPositionFactory();
		IMapProj proj = MapLocator.createMapProjection("eqrectm", 60);
		proj.setCenter(10, 60);
		IPosition north = positions.createPosition(10, 60.01);
		IPosition east = positions.createPosition(10.02, 60);

		ICoordinate p = proj.geoToProj(east);
		assertEquals(1112, p.getX(), 1);
		assertEquals(0, p.getY(), 1e-6);
		assertEquals(1112, proj.geoToProj(north).getY(), 1);
		IPosition back = proj.projToGeo(p);
		assertEquals(10.02, back.getLongitude(), 1e-9);
		assertEquals(60, back.getLatitude(), 1e-9);

		IPosition center = positions.createPosition(10, 60);
		assertEquals(1112, proj.distanceMeters(center, north), 1);
		assertEquals(1112 / 1852.0, proj.distanceInNauticalMilles(center, north), 1e-3);

		assertEquals(0, BearingCalculation.calculatePositiveNorthAngle(center, north), 1e-9);
		assertEquals(90, BearingCalculation.calculatePositiveNorthAngle(center, east), 0.01);
		assertEquals(270, BearingCalculation.calculatePositiveNorthAngle(east, center), 0.01);
		// Two identical points have no bearing, and the helper reports -1 for them.
		assertEquals(-1, BearingCalculation.calculatePositiveNorthAngle(center, center), 0);
		// 550 - 360 = 190 is still above 180, so another 360 comes off, giving -170; -180 comes
		// out as 180, so the range is (-180, 180].
		assertEquals(-170, BearingCalculation.minus180And180Angle(550), 1e-9);
		assertEquals(180, BearingCalculation.minus180And180Angle(-180), 1e-9);
	}
}

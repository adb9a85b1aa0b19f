package com.gallato.calculation.lib.api.data.route;

import com.gallato.model.lib.api.data.IPosition;

/**
 * A leg of the course, between the positions of two consecutive controls.
 */
public interface ILeg {

	IPosition getPosition1();

	IPosition getPosition2();

	/** @return the length in nautical miles */
	double getLength();

	/** @return the bearing from north, in degrees */
	double getAbsoluteAngle();

	/** @return the bearing relative to the first leg, in degrees (-180 to 180) */
	double getRelativeAngle();
}

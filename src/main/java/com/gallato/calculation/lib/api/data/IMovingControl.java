package com.gallato.calculation.lib.api.data;

import com.gallato.model.lib.api.data.IPosition;
import com.gallato.model.lib.api.route.IControl;

import java.util.Date;

/**
 * A control whose points can move during the race. A gate has two points.
 */
public interface IMovingControl extends IControl {

	/** @return the position of the control at the given time: a gate's is its middle */
	IPosition getPosition(long time);

	IPosition getPosition(Date timeStamp);

	IPosition getCourseLayoutPosition();

	/** @return the gate width in nautical miles */
	double getGateLength();

	/** @return the angle between the gate line and its leg, 0 to 90 degrees */
	double getLegAngle();
}

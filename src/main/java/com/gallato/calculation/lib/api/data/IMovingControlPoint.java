package com.gallato.calculation.lib.api.data;

import com.gallato.model.lib.api.data.IPosition;
import com.gallato.model.lib.api.route.IControlPoint;

/**
 * A control point with a track of its own.
 */
public interface IMovingControlPoint extends IControlPoint {

	IGPSDataSet getGPSDataSet();

	void setPosition(long t, IPosition pos);

	IPosition getGPS(long time);

	IPosition getCurrentGPS();

	IPosition getCurrentGPS(long time);
}

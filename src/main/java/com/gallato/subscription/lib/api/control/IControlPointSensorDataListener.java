package com.gallato.subscription.lib.api.control;

import com.gallato.model.lib.api.route.IControl;
import com.gallato.model.lib.api.sensor.ISensorData;

/**
 * Receives the sensor data of the control points.
 */
public interface IControlPointSensorDataListener {

	void gotSensorData(IControl control, ISensorData data, int index);
}

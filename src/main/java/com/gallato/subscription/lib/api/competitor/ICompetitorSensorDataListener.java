package com.gallato.subscription.lib.api.competitor;

import com.gallato.model.lib.api.event.IRaceCompetitor;
import com.gallato.model.lib.api.sensor.ISensorData;

/**
 * Receives the sensor data of the race's competitors.
 */
public interface ICompetitorSensorDataListener {

	void gotSensorData(IRaceCompetitor raceCompetitor, ISensorData data);
}

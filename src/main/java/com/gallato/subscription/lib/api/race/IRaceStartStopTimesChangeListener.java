package com.gallato.subscription.lib.api.race;

import com.gallato.model.lib.api.data.IStartStopData;
import com.gallato.model.lib.api.event.IRace;

/**
 * Told when the start/stop times of the race or of its tracking change.
 */
public interface IRaceStartStopTimesChangeListener {

	void gotRaceStartStopTime(IRace race, IStartStopData startStopTimes);

	void gotTrackingStartStopTime(IRace race, IStartStopData startStopTimes);
}

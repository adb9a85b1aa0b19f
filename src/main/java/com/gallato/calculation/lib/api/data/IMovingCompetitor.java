package com.gallato.calculation.lib.api.data;

import com.gallato.model.lib.api.data.IPosition;
import com.gallato.model.lib.api.event.ICompetitor;
import com.gallato.model.lib.api.event.IRaceCompetitor;
import com.gallato.model.lib.api.event.RaceCompetitorStatusType;
import com.gallato.model.lib.api.route.IRoute;

/**
 * A competitor taking part in the race, with its track and its race times.
 */
public interface IMovingCompetitor extends ICompetitor {

	IGPSDataSet getGPSDataSet();

	/** @return the position last asked for through getCurrentGPS(long) */
	IPosition getCurrentGPS();

	/**
	 * @return the position at the given time, which becomes the current one
	 */
	IPosition getCurrentGPS(long playback);

	/** @return the position at the given time */
	IPosition getGPS(long playback);

	/**
	 * Converts a time given by a timer event of the given source into clock time.
	 */
	long getClockTimeFromTimeVal(int timeValSource, long timeVal);

	IRoute getRoute();

	void setRaceCompetitor(IRaceCompetitor competitor);

	RaceCompetitorStatusType getStatus(long currentTime);

	long getStartTime();

	void setStartTime(long startTime);

	long getFinishTime();

	void setFinishTime(long finishTime);

	boolean isFavourite();
}

package com.gallato.wind.lib.api;

import com.gallato.calculation.lib.api.data.IEventData;
import com.gallato.calculation.lib.api.data.IResultItem;
import com.gallato.timer.lib.api.ITimeUpdateListener;

import java.util.Map;
import java.util.UUID;

/**
 * Estimates the wind direction of a race from the boats' headings, updated on each time change.
 */
public interface IWindDirectionEstimator extends ITimeUpdateListener {
	/**
	 * @param map the result item of each competitor by competitor id
	 */
	void setCompetitorMarksPassedMap(Map<UUID, IResultItem> map);

	/**
	 * @param mainDirection bearing of the first leg in radians
	 * @param legDirections the other legs' bearings relative to the first, in degrees
	 * @param marksMoved whether the marks have moved
	 */
	void setDirections(double mainDirection, double[] legDirections, boolean marksMoved);

	/**
	 * The direction the wind blows from, in degrees.
	 */
	int getWindDirection();

	/**
	 * Above 0 when the direction comes from the boats (more boats give more), -1 when it is the
	 * course axis only, 0 when unknown.
	 */
	int getWindConfidence();

	boolean isWindApplicable(IEventData eventData);
}

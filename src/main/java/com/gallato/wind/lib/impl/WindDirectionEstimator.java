package com.gallato.wind.lib.impl;

import com.gallato.calculation.lib.api.data.IEventData;
import com.gallato.calculation.lib.api.data.IResultItem;
import com.gallato.map.lib.api.BearingCalculation;
import com.gallato.model.lib.api.data.IPosition;
import com.gallato.wind.lib.api.IWindDirectionEstimator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Takes the first leg of the course as upwind: the wind blows from the course axis. Boats beating
 * on an upwind leg sail on two tacks, either side of the wind; the bisector of the two tacks'
 * mean headings refines the axis, smoothed over time. With boats on both tacks the confidence
 * grows with their number (1, 3, 5); otherwise the axis is used with confidence -1.
 */
public class WindDirectionEstimator implements IWindDirectionEstimator {

	/** Legs within this angle of the axis count as upwind. */
	private static final double UPWIND_LEG_DEG = 30;
	/** Slower boats are not sailing a course. */
	private static final double MIN_SPEED = 0.5;
	/** Weight of a new reading in the smoothed offset. */
	private static final double SMOOTHING = 0.3;

	private Map<UUID, IResultItem> resultItems;
	private double axis = Double.NaN;
	private double[] legDirections;
	private double offset = 0;
	private int windDirection = 0;
	private int windConfidence = 0;

	@Override
	public synchronized void setCompetitorMarksPassedMap(Map<UUID, IResultItem> map) {
		this.resultItems = map;
	}

	@Override
	public synchronized void setDirections(double mainDirection, double[] legDirections, boolean marksMoved) {
		this.axis = Math.toDegrees(mainDirection);
		this.legDirections = legDirections;
		if (marksMoved) {
			offset = 0;
		}
		if (windConfidence == 0) {
			update(0, -1);
		}
	}

	@Override
	public synchronized void timeChanged(int timerMode, long time) {
		if (Double.isNaN(axis) || resultItems == null) {
			return;
		}
		List<Double> port = new ArrayList<Double>();
		List<Double> starboard = new ArrayList<Double>();
		for (IResultItem item : new ArrayList<IResultItem>(resultItems.values())) {
			IPosition position = item.getCurrentPosition();
			if (position == null || position.getSpeed() < MIN_SPEED || !isUpwindLeg(item.getLatestPassedControlPointIndex())) {
				continue;
			}
			double relative = BearingCalculation.minus180And180Angle(position.getDirection() - axis);
			if (relative > 0 && relative < 90) {
				port.add(relative);
			} else if (relative < 0 && relative > -90) {
				starboard.add(relative);
			}
		}
		if (port.isEmpty() || starboard.isEmpty()) {
			offset = 0;
			update(0, -1);
			return;
		}
		double reading = (mean(port) + mean(starboard)) / 2;
		offset += SMOOTHING * (reading - offset);
		int boats = port.size() + starboard.size();
		update(offset, boats >= 10 ? 5 : boats >= 5 ? 3 : 1);
	}

	/**
	 * A boat whose latest passed control is i sails leg i.
	 */
	private boolean isUpwindLeg(int passedControlIndex) {
		return passedControlIndex >= 0 && legDirections != null && passedControlIndex < legDirections.length
				&& Math.abs(legDirections[passedControlIndex]) <= UPWIND_LEG_DEG;
	}

	private void update(double offsetFromAxis, int confidence) {
		long direction = Math.round(axis + offsetFromAxis) % 360;
		windDirection = (int) (direction < 0 ? direction + 360 : direction);
		windConfidence = confidence;
	}

	private static double mean(List<Double> values) {
		double sum = 0;
		for (double value : values) {
			sum += value;
		}
		return sum / values.size();
	}

	@Override
	public synchronized int getWindDirection() {
		return windDirection;
	}

	@Override
	public synchronized int getWindConfidence() {
		return windConfidence;
	}

	/**
	 * Wind matters for sailing, not for route sports.
	 */
	@Override
	public boolean isWindApplicable(IEventData eventData) {
		return !eventData.isRouteSport();
	}
}

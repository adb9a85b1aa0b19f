package com.gallato.calculation.lib.api.data;

/**
 * Result item of a sailing race, where progress is measured between the marks of the course.
 */
public interface ISailingResultItem extends IResultItem {

	/** @return the distance to the finish in meters, NaN when unknown */
	@Override
	Double getDistToFinish();

	double getDistToNextControl();

	double getDistToOuterAngle();

	/** @return the distance behind the leader in meters */
	double getDistBehind();

	double getDistBehindHandicap();

	double getCourseTimeHandicap();

	@Override
	double getLegDist(int iLeg);

	double getSpeedInKmPerHour();

	double getHeading();

	/** @return the time since the start */
	long getCurrentTime();
}

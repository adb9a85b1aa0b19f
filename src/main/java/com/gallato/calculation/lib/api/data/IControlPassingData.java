package com.gallato.calculation.lib.api.data;

import com.gallato.model.lib.api.data.IPosition;
import com.gallato.model.lib.api.route.IControl;

import java.util.Date;

/**
 * A competitor's passing of one control of its route.
 */
public interface IControlPassingData {

	IControl getControl();

	/** @return the passing time, null when the control has not been passed */
	Date getPassingTime();

	/** @return the position of the control at the given time */
	IPosition getPosition(long time);

	IPosition getGeoPos();

	void setGeoPos(IPosition geoPos);

	double getCompetitorOffset();

	void setCompetitorOffset(double competitorOffset);

	double getDistFromStart();

	void setDistFromStart(double distFromStart);

	double getTravelledDistance();

	void setTravelledDistance(double distance);
}

package com.gallato.calculation.lib.api.data;

import com.gallato.model.lib.api.event.ICompetitor;

import java.util.Comparator;
import java.util.Date;

/**
 * What one competitor did at one control of the route: times, ranks and distances.
 */
public interface ICompetitorControlPassingInfo {

	ICompetitor getCompetitor();

	int getControlPointNumber();

	Date getPassTime();

	/** @return the time of the leg ending at this control, 0 when unknown */
	long getLegTime();

	long getTotalTime();

	long getStartTime();

	long getTimeFromStart();

	double getVMG();

	double getLegDist();

	double getMaxSpeed();

	double getTravelledDistance();

	double getDistFromStart();

	void setDistFromStart(double distFromStart);

	/** @return the rank at this control, 1 for the first */
	int getPos();

	void setPos(int pos);

	/** @return the rank on the leg ending at this control */
	int getLegPos();

	void setLegPos(int legPos);

	int getDeltaPos();

	void setDeltaPos(int deltaPos);

	/**
	 * Orders by leg time, shortest first. An unknown leg time (0) comes last.
	 */
	class CompareLegTimes implements Comparator<ICompetitorControlPassingInfo> {
		@Override
		public int compare(ICompetitorControlPassingInfo a, ICompetitorControlPassingInfo b) {
			long timeA = a.getLegTime() > 0 ? a.getLegTime() : Long.MAX_VALUE;
			long timeB = b.getLegTime() > 0 ? b.getLegTime() : Long.MAX_VALUE;
			return timeA < timeB ? -1 : (timeA == timeB ? 0 : 1);
		}
	}

	/**
	 * Orders by the time the control was passed, earliest first. A control not passed yet comes
	 * last.
	 */
	class CompareControlTimes implements Comparator<ICompetitorControlPassingInfo> {
		@Override
		public int compare(ICompetitorControlPassingInfo a, ICompetitorControlPassingInfo b) {
			long timeA = a.getPassTime() != null ? a.getPassTime().getTime() : Long.MAX_VALUE;
			long timeB = b.getPassTime() != null ? b.getPassTime().getTime() : Long.MAX_VALUE;
			return timeA < timeB ? -1 : (timeA == timeB ? 0 : 1);
		}
	}
}

package com.gallato.calculation.lib.api.data;

import com.gallato.calculation.lib.api.data.group.IGroup;
import com.gallato.model.lib.api.data.IPosition;
import com.gallato.model.lib.api.event.RaceCompetitorStatusType;
import com.gallato.model.lib.api.event.StartTimeType;
import com.gallato.util.lib.api.Pair;

import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * One competitor's row in a result list: its progress along the route at the current time. The
 * natural order puts the competitor ahead first.
 */
public interface IResultItem extends Comparable<IResultItem> {

	IMovingCompetitor getCompetitor();

	IResultList getResultList();

	/**
	 * Brings the item to the given time of a timer event.
	 */
	void timeChanged(int timerMode, long time);

	void updateRaceStatus(long time);

	RaceCompetitorStatusType getRaceStatus();

	/** @return the rank in the result list, 1 for the leader */
	int getStandingNo();

	void setStandingNo(int no);

	IPosition getCurrentPosition();

	IPosition getPosition(long time);

	Double getDistToFinish();

	/** @return the length of the leg starting at control i */
	double getLegDist(int i);

	long getStartTime();

	void setStartTime(long startTime);

	long getFinishTime();

	void setFinishTime(long finishTime);

	long getTotalTime();

	long getElapsedTime();

	StartTimeType getStartTimeType();

	/**
	 * @param marksPassed each passed control with its passing time, in passing order
	 */
	void setControlsPassed(List<Pair<IMovingControl, Date>> marksPassed);

	/** @return one entry per control of the route, or null before any passing */
	List<IControlPassingData> getControlsPassed();

	/** @return the index of the last control passed at the current time, -1 for none */
	int getLatestPassedControlPointIndex();

	Date getPassTime(int controlNo);

	double getMaxSpeed(int controlNo);

	/** @return true if the competitor's route has the given id */
	boolean isInRoute(UUID routeId);

	IGroup getGroup();

	void setGroup(IGroup group);

	@Override
	int compareTo(IResultItem other);
}

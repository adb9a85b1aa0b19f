package com.gallato.calculation.lib.api.data;

import com.gallato.calculation.lib.api.SportType;
import com.gallato.calculation.lib.api.subscription.IDataLoadingProgress;
import com.gallato.calculation.lib.api.subscription.IDataSubscriber;
import com.gallato.common.lib.api.observer.Observable;
import com.gallato.map.lib.api.IMapProj;
import com.gallato.model.lib.api.event.EventType;
import com.gallato.model.lib.api.event.IEvent;
import com.gallato.timer.lib.api.ITimer;
import com.gallato.util.lib.api.programparameters.IParameterSet;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * The live data of one race of an event: its moving competitors and controls, the projection and
 * the timer they share, the race data computed from them and the subscriber that feeds them.
 */
public interface IEventData extends Observable {

	IEvent getEvent();

	EventType getEventType();

	SportType getSportType();

	boolean isRouteSport();

	/**
	 * @return true unless the race has a common (mass) start
	 */
	boolean notInMassStart();

	String getHandicapSystem();

	IParameterSet getParameters();

	IMapProj getMapProj();

	ITimer getTimer();

	ICompetitorClassesMap getCompetitorClassesMap();

	ICompetitorMap getCompetitorMap();

	List<IMovingCompetitor> getCompetitorList();

	IMovingControl getControl(UUID controlUUID);

	Collection<IMovingControl> getControls();

	/**
	 * Writes the controls to the debug log.
	 */
	void showControls();

	IRaceData getRaceData();

	IDataSubscriber getDataSubscriber();

	/**
	 * Subscribes the race data, when live, for the given competitors (null for all).
	 */
	void initialize(IDataLoadingProgress progressIndicator, boolean isLive, UUID... subscriberUUIDs);

	/**
	 * Starts the timer and then the data subscriber.
	 */
	void start();

	void stop();
}

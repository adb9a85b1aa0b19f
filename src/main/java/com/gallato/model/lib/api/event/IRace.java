/*
 * A race within an event: the competitors' entries, routes and a default route, the extent, start
 * and tracking times, the start-time type, live delay, live and stored URIs, data source and
 * parameter set. As a Comparable, races can be sorted in the order the implementation defines.
 */
package com.gallato.model.lib.api.event;

import com.gallato.model.lib.api.route.IRoute;
import com.gallato.model.lib.api.spatial.IExtent;
import com.gallato.util.lib.api.programparameters.IParameterSet;

import java.net.URI;
import java.util.List;
import java.util.UUID;

public interface IRace extends Comparable<IRace> {
	UUID getId();

	String getName();

	IEvent getEvent();

	List<IRaceCompetitor> getRaceCompetitors();

	IRaceCompetitor getRaceCompetitor(UUID uid);

	List<IRoute> getRoutes();

	IRoute getDefaultRoute();

	IExtent getExtent();

	long getRaceStartTime();

	long getTrackingStartTime();

	long getTrackingEndTime();

	long getExpectedRaceStartDate();

	boolean isInitialized();

	/**
	 * The only setter here; it sets the flag that isInitialized reports.
	 */
	void setInitialized(boolean initialized);

	StartTimeType getStartTimeType();

	int getLiveDelay();

	URI getLiveURI();

	URI getStoredURI();

	DataSource getDataSource();

	IParameterSet getParameterSet();
}

/*
 * Ties one competitor to one race and route, with a start time, a status and its time, the
 * official rank and finish time, metadata, named properties and a binary form.
 */
package com.gallato.model.lib.api.event;

import com.gallato.model.lib.api.metadata.IMetadata;
import com.gallato.model.lib.api.route.IRoute;

import java.nio.ByteBuffer;

/**
 * A competitor's entry in one race.
 */
public interface IRaceCompetitor {
	ICompetitor getCompetitor();

	IRace getRace();

	IRoute getRoute();

	long getStartTime();

	RaceCompetitorStatusType getStatus();

	long getStatusTime();

	int getOfficialRank();

	long getOfficialFinishTime();

	IMetadata getMetadata();

	Object getProperty(String name);

	int getSize();

	void serialize(ByteBuffer buffer);
}

/*
 * Root of the event model: id, name, sport type, start and end times, live and stored URIs, and
 * the competitors, classes, teams, races, series, routes and controls the event holds.
 */
package com.gallato.model.lib.api.event;

import com.gallato.model.lib.api.attachment.IAttachmentKey;
import com.gallato.model.lib.api.route.IControl;
import com.gallato.model.lib.api.route.IRoute;

import java.net.URI;
import java.util.List;
import java.util.UUID;

public interface IEvent {
	UUID getId();

	String getName();

	EventType getEventType();

	long getEventStartTime();

	long getEventEndTime();

	URI getLiveURI();

	URI getStoredURI();

	List<ICompetitor> getCompetitors();

	/**
	 * Competitors, races and controls follow one pattern: look up by UUID, add an object, delete
	 * by id, and update returning an object of the same type.
	 */
	ICompetitor getCompetitor(UUID key);

	void addCompetitor(ICompetitor value);

	void deleteCompetitor(UUID id);

	ICompetitor updateCompetitor(ICompetitor value);

	List<ICompetitorClass> getCompetitorClasses();

	List<ITeam> getTeams();

	List<IRace> getRaces();

	IRace getRace(UUID key);

	void addRace(IRace value);

	void deleteRace(UUID id);

	IRace updateRace(IRace value);

	List<IRaceSerie> getRaceSeries();

	List<IRoute> getRoutes();

	IRoute getRoute(UUID uuid);

	List<IControl> getControls();

	IControl getControl(UUID key);

	void addControl(IControl value);

	void deleteControl(UUID id);

	IControl updateControl(IControl value);

	<T> T getAttachment(IAttachmentKey key);

	/**
	 * Attachments are keyed by IAttachmentKey, whose keys compare equal by owner class and name in
	 * DefaultAttachmentManager.
	 */
	void setAttachment(IAttachmentKey key, Object value);
}

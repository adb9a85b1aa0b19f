package com.gallato.calculation.lib.impl.data;

import com.gallato.calculation.lib.api.CalculationLocator;
import com.gallato.calculation.lib.api.data.IEventData;
import com.gallato.calculation.lib.api.data.IMovingCompetitor;
import com.gallato.model.lib.api.ModelLocator;
import com.gallato.model.lib.api.data.IControlPassing;
import com.gallato.model.lib.api.data.IPosition;
import com.gallato.model.lib.api.event.EventType;
import com.gallato.model.lib.api.route.IControlRoute;
import com.gallato.subscription.lib.impl.control.ControlPassing;
import com.gallato.subscription.lib.impl.control.ControlPassings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * A race of two boats, Anna and Carl, on a course start (54.0 N, 10.0 E), windward mark 1.1 km
 * north, finish 65 m east of the start. Its params file is written to a temp dir and loaded
 * through the event data factory; data is then fed as the data subscribers feed it, and time is
 * moved by the replay timer after the boats' current positions are read as the map does.
 */
class RaceFixture {

	/** 2020-06-01 12:00 UTC, the race start. */
	static final long START = 1591012800000L;
	static final long MINUTE = 60000L;

	final String start = UUID.randomUUID().toString();
	final String windward = UUID.randomUUID().toString();
	final String finish = UUID.randomUUID().toString();
	final String route = UUID.randomUUID().toString();
	final String dinghy = UUID.randomUUID().toString();
	final String anna = UUID.randomUUID().toString();
	final String carl = UUID.randomUUID().toString();
	IEventData eventData;

	/**
	 * @param eventType SAILING, or ROUTE_SPORT with the controls 0, 1112 and 2226 m along the route
	 */
	IEventData load(EventType eventType, String... extraLines) throws Exception {
		List<String> lines = new ArrayList<String>(Arrays.asList("EventID:" + UUID.randomUUID(), "EventName:Kiel Week",
				"EventType:" + eventType.getUUID(), "EventStartTime:2020-06-01 00:00:00",
				"EventEndTime:2020-06-02 00:00:00", "RaceID:" + UUID.randomUUID(), "RaceName:Race 1",
				"RaceStartTime:2020-06-01 12:00:00", "RaceTrackingStartTime:2020-06-01 11:50:00",
				"RaceTrackingEndTime:2020-06-01 14:00:00",
				"ControlPoint1UUID:" + start, "ControlPoint1Name:Start", "ControlPoint1Mark1Lat:54.0",
				"ControlPoint1Mark1Lon:10.0", "ControlPoint1Mark1M:0",
				"ControlPoint2UUID:" + windward, "ControlPoint2Name:Windward", "ControlPoint2Mark1Lat:54.01",
				"ControlPoint2Mark1Lon:10.0", "ControlPoint2Mark1M:1112",
				"ControlPoint3UUID:" + finish, "ControlPoint3Name:Finish", "ControlPoint3Mark1Lat:54.0",
				"ControlPoint3Mark1Lon:10.001", "ControlPoint3Mark1M:2226",
				"Route1UUID:" + route, "Route1Description:Course A", "Route1ControlPoint1UUID:" + start,
				"Route1ControlPoint2UUID:" + windward, "Route1ControlPoint3UUID:" + finish,
				"Class1UUID:" + dinghy, "Class1Name:Dinghy",
				"Comp1uuid:" + anna, "Comp1name:Anna Berg", "Comp1initials:AB", "Comp1color:#FF0000",
				"Comp1ClassUUID:" + dinghy, "Comp1RouteUUID:" + route,
				"Comp2uuid:" + carl, "Comp2name:Carl Dahl", "Comp2initials:CD",
				"Comp2ClassUUID:" + dinghy, "Comp2RouteUUID:" + route));
		lines.addAll(Arrays.asList(extraLines));
		File file = File.createTempFile("race", ".txt");
		file.deleteOnExit();
		Files.write(file.toPath(), String.join("\n", lines).getBytes(StandardCharsets.ISO_8859_1));
		eventData = CalculationLocator.getEventDataFactory().createEventData(file.toURI());
		return eventData;
	}

	/**
	 * The marks' positions and the route, as the control position and route streams bring them;
	 * then the replay is at the tracking start.
	 */
	void layCourse() {
		mark(start, 10.0, 54.0);
		mark(windward, 10.0, 54.01);
		mark(finish, 10.001, 54.0);
		eventData.getRaceData().processRoute(
				(IControlRoute) eventData.getRaceData().getRace().getDefaultRoute(), START - 10 * MINUTE);
		tick(START - 10 * MINUTE);
	}

	private void mark(String control, double lon, double lat) {
		eventData.getRaceData().processControlPointPosition(eventData.getEvent().getControl(UUID.fromString(control)),
				ModelLocator.getPositionFactory().createPosition(lon, lat, 0, 0, 0, 0, START - 10 * MINUTE), 0);
	}

	/**
	 * A position of a boat; speed in km/h, heading in degrees, offset the distance along a route.
	 */
	void fix(String boat, long time, double lon, double lat, double speed, double heading, double offset) {
		IPosition position = ModelLocator.getPositionFactory().createPosition(lon, lat, 0, speed, heading, offset,
				time);
		eventData.getDataSubscriber().getDataHandler().newCompetitorPos(UUID.fromString(boat), time, position, offset);
	}

	/**
	 * The boat's passings, given as control id and time pairs.
	 */
	void passings(String boat, Object... controlsAndTimes) {
		List<IControlPassing> passings = new ArrayList<IControlPassing>();
		for (int i = 0; i < controlsAndTimes.length; i += 2) {
			passings.add(new ControlPassing((Long) controlsAndTimes[i + 1],
					eventData.getEvent().getControl(UUID.fromString((String) controlsAndTimes[i]))));
		}
		eventData.getRaceData().processControlsPassed(
				eventData.getRaceData().getRace().getRaceCompetitor(UUID.fromString(boat)), new ControlPassings(passings));
	}

	void tick(long time) {
		for (IMovingCompetitor competitor : eventData.getCompetitorList()) {
			competitor.getCurrentGPS(time);
		}
		eventData.getTimer().setClockTime(time);
	}

	IMovingCompetitor boat(String boat) {
		return eventData.getCompetitorMap().get(UUID.fromString(boat));
	}
}

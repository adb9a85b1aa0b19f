/*
 * Writes a race params file of key:value lines and reads it through the event factory. The first
 * test checks that one call builds the event, the race times, the data source, a route with its
 * controls and marks, the class and the competitors. The second test reads a params file that
 * gives the event a stored URI. It then reads a races document with the same event id and checks
 * that the factory returns the same event object with that URI still set. The fixed UUID constants
 * tie lines of the file together: routes refer to controls, competitors to the class, and the
 * gate's data sheet to its mark ids.
 */
package com.gallato.model.lib.impl.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.gallato.model.lib.api.ModelLocator;
import com.gallato.model.lib.api.event.DataSource;
import com.gallato.model.lib.api.event.EventType;
import com.gallato.model.lib.api.event.ICompetitor;
import com.gallato.model.lib.api.event.IEvent;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.model.lib.api.event.IRaceCompetitor;
import com.gallato.model.lib.api.event.RaceCompetitorStatusType;
import com.gallato.model.lib.api.event.StartTimeType;
import com.gallato.model.lib.api.route.IControl;
import com.gallato.model.lib.api.route.IControlRoute;
import com.gallato.model.lib.api.route.IPathRoute;
import com.gallato.model.lib.impl.route.ControlPoint;

import org.junit.Test;

import java.io.File;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

/**
 * A race's params file becomes event, race, classes, competitors and route through the event
 * factory.
 */
public class ParamsFileRaceTest {

	/**
	 * Fixed ids let lines of the file refer to one another and let the assertions look objects up
	 * by id.
	 */
	static final String EVENT = "11111111-0000-0000-0000-000000000001";
	static final String RACE = "11111111-0000-0000-0000-000000000002";
	static final String START_LINE = "11111111-0000-0000-0000-000000000003";
	static final String WINDWARD = "11111111-0000-0000-0000-000000000004";
	static final String ROUTE = "11111111-0000-0000-0000-000000000005";
	static final String LASER = "11111111-0000-0000-0000-000000000006";
	static final String BOAT1 = "11111111-0000-0000-0000-000000000007";
	static final String BOAT2 = "11111111-0000-0000-0000-000000000008";
	static final String PIN = "11111111-0000-0000-0000-000000000009";
	static final String BOAT_END = "11111111-0000-0000-0000-00000000000a";

	/** 2020-06-01 00:00 UTC */
	static final long DAY = 1590969600000L;

	/**
	 * Joins the lines with newlines and writes them as ISO-8859-1, one byte per character; the
	 * file is removed when the JVM exits.
	 */
	static File writeParams(String... lines) throws Exception {
		File file = File.createTempFile("race", ".txt");
		file.deleteOnExit();
		Files.write(file.toPath(), String.join("\n", lines).getBytes(StandardCharsets.ISO_8859_1));
		return file;
	}

	/**
	 * Numbered prefixes such as ControlPoint1, Route1, Class1 and Comp1 group lines into one
	 * object each. Route1 lists the start control twice, around the windward control. Comp2 leaves
	 * out route, start time, short name and color, which exercises the defaults checked in the
	 * test.
	 */
	static File writeRaceParams() throws Exception {
		return writeParams("EventID:" + EVENT, "EventName:Kiel Week", "EventType:" + EventType.SAILING.getUUID(),
				"EventStartTime:2020-06-01 00:00:00", "EventEndTime:2020-06-03 00:00:00", "RaceID:" + RACE,
				"RaceName:Race 1", "RaceStartTime:2020-06-01 12:00:00", "RaceTrackingStartTime:2020-06-01 11:50:00",
				"RaceTrackingEndTime:2020-06-01 14:00:00", "LiveDelaySecs:30", "StartTimeType:Individual",
				"stored-uri:file:/tmp/race.mtb",
				"ControlPoint1UUID:" + START_LINE, "ControlPoint1Name:Start", "ControlPoint1HasTwoPoints:1",
				"ControlPoint1DataSheet:{\"P1\":{\"UUID\":\"" + PIN + "\"},\"P2\":{\"UUID\":\"" + BOAT_END + "\"}}",
				"ControlPoint1Mark1Lat:54.0", "ControlPoint1Mark1Lon:10.0", "ControlPoint1Mark1Static:1",
				"ControlPoint1Mark2Lat:54.001", "ControlPoint1Mark2Lon:10.002",
				"ControlPoint2UUID:" + WINDWARD, "ControlPoint2Name:Windward", "ControlPoint2Mark1Lat:54.02",
				"ControlPoint2Mark1Lon:10.001",
				"Route1UUID:" + ROUTE, "Route1Description:Course A", "Route1ControlPoint1UUID:" + START_LINE,
				"Route1ControlPoint2UUID:" + WINDWARD, "Route1ControlPoint3UUID:" + START_LINE, "Route1Length:2226",
				"Class1UUID:" + LASER, "Class1Name:Laser",
				"Comp1uuid:" + BOAT1, "Comp1name:Anna Berg", "Comp1initials:AB", "Comp1ClassUUID:" + LASER,
				"Comp1color:#FF0000", "Comp1nationality:DEN", "Comp1RouteUUID:" + ROUTE,
				"Comp1StartTime:2020-06-01 12:05:00",
				"Comp2uuid:" + BOAT2, "Comp2name:Carl Dahl", "Comp2ClassUUID:" + LASER, "Comp2Status:DISQUALIFIED");
	}

	@Test
	public void paramsFileBecomesRaceModel() throws Exception {
		// A single createRace call on the file URI builds the whole graph; the race reaches its
		// event through getEvent.
		IRace race = ModelLocator.getEventFactory().createRace(writeRaceParams().toURI());

		IEvent event = race.getEvent();
		assertEquals(UUID.fromString(EVENT), event.getId());
		assertEquals("Kiel Week", event.getName());
		assertEquals(EventType.SAILING, event.getEventType());
		assertTrue(event.getRaces().contains(race));

		assertEquals("Race 1", race.getName());
		// Times in the file are read as UTC wall-clock times, so 12:00 is DAY + 12 × 3 600 000 ms.
		assertEquals(DAY + 12 * 3600000L, race.getRaceStartTime());
		// 11:50 is DAY + 39 600 000 + 3 000 000 = DAY + 42 600 000 ms.
		assertEquals(DAY + 11 * 3600000L + 50 * 60000L, race.getTrackingStartTime());
		assertEquals(DAY + 14 * 3600000L, race.getTrackingEndTime());
		assertEquals(30, race.getLiveDelay());
		assertEquals(StartTimeType.Individual, race.getStartTimeType());
		// The stored-uri line, a file URI ending in .mtb, yields the FILE_MTB source and the same
		// URI back from getStoredURI.
		assertEquals(DataSource.FILE_MTB, race.getDataSource());
		assertEquals(new File("/tmp/race.mtb").toURI(), race.getStoredURI());

		// route: start line (a gate), windward mark, start line
		IControlRoute route = (IControlRoute) race.getDefaultRoute();
		assertEquals("Course A", route.getName());
		assertEquals(3, route.getControls().size());
		// a route without a path keeps the length its params give
		assertEquals(2226, ((IPathRoute) route).getLength(), 0);
		IControl start = route.getControls().get(0);
		// The start control appears twice in the route, but both places hold one shared instance.
		assertSame(start, route.getControls().get(2));
		// HasTwoPoints:1 makes the start control multiple, with two marks.
		assertTrue(start.isMultiple());
		// The file gives no short name; the expected one is the first two letters of the name
		// "Start".
		assertEquals("St", start.getShortName());
		assertEquals(10.002, start.getControlPoints().get(1).getPosition().getLongitude(), 0);
		// Only mark 1 carries Static:1.
		assertTrue(start.getControlPoints().get(0).isStatic());
		assertFalse(route.getControls().get(1).isMultiple());
		// the gate's marks take their ids from the data sheet
		assertEquals(UUID.fromString(PIN), uuidOfPoint(start, 0));
		assertEquals(UUID.fromString(BOAT_END), uuidOfPoint(start, 1));
		// the race extent spans all marks
		assertEquals(54.02, race.getExtent().getULLat(), 1e-9);
		assertEquals(10.0, race.getExtent().getULLon(), 1e-9);
		assertEquals(54.0, race.getExtent().getLRLat(), 1e-9);

		// class and competitors
		assertEquals("Laser", event.getCompetitorClasses().get(0).getName());
		// Both competitors name the one class, so it holds two.
		assertEquals(2, event.getCompetitorClasses().get(0).getCompetitors().size());
		IRaceCompetitor anna = race.getRaceCompetitor(UUID.fromString(BOAT1));
		ICompetitor boat = anna.getCompetitor();
		assertEquals("Anna Berg", boat.getName());
		assertEquals("AB", boat.getShortName());
		assertEquals("DEN", boat.getNationality());
		// #FF0000 has no alpha byte and reads back as red 255 and green 0.
		assertEquals(255, boat.getColor().getRed());
		assertEquals(0, boat.getColor().getGreen());
		assertSame(route, anna.getRoute());
		// The competitor's own start at 12:05 is 300 000 ms after the race start.
		assertEquals(race.getRaceStartTime() + 5 * 60000L, anna.getStartTime());
		IRaceCompetitor carl = race.getRaceCompetitor(UUID.fromString(BOAT2));
		assertEquals(RaceCompetitorStatusType.DISQUALIFIED, carl.getStatus());
		// without its own start time a competitor starts with the race
		assertEquals(race.getRaceStartTime(), carl.getStartTime());
		// Comp2 gives no RouteUUID, so it gets no route rather than the race's default route.
		assertNull(carl.getRoute());
	}

	/**
	 * Reads a mark's id back from its bytes: the first two longs written are taken as the UUID's
	 * high and low halves. flip switches the buffer from writing to reading from byte zero.
	 */
	private static UUID uuidOfPoint(IControl control, int index) {
		ControlPoint controlPoint = (ControlPoint) control.getControlPoints().get(index);
		ByteBuffer point = ByteBuffer.allocate(controlPoint.getSize());
		controlPoint.serialize(point);
		point.flip();
		return new UUID(point.getLong(), point.getLong());
	}

	@Test
	public void eventKeepsItsStoredUriWhenReadAgainWithoutOne() throws Exception {
		String event = "11111111-0000-0000-0000-0000000000e1";
		IRace race = ModelLocator.getEventFactory().createRace(writeParams("EventID:" + event, "EventName:Replay Cup",
				"RaceID:11111111-0000-0000-0000-0000000000e2", "RaceName:R", "StartReplay:1",
				"stored-uri:tcp://data.example:4401").toURI());
		URI stored = URI.create("tcp://data.example:4401");
		assertEquals(stored, race.getEvent().getStoredURI());

		// the races document of a file has no data server URIs
		File races = File.createTempFile("races", ".json");
		races.deleteOnExit();
		Files.write(races.toPath(), ("{\"event\":{\"id\":\"" + event + "\",\"name\":\"Replay Cup\",\"database\":\"d\","
				+ "\"starttime\":\"2020-06-01 00:00:00\",\"endtime\":\"2020-06-02 00:00:00\"},\"races\":[]}")
				.getBytes(StandardCharsets.UTF_8));
		// createEvent must return the event object already built from the params file, not a new
		// one.
		assertSame(race.getEvent(), ModelLocator.getEventFactory().createEvent(races.toURI()));
		// Reading the document must leave the earlier stored URI in place.
		assertEquals(stored, race.getEvent().getStoredURI());
	}
}

/*
 * Round-trips a position and several model objects (a race, a two-point control, and a race
 * competitor with its competitor, class and team) through their byte forms, then checks that each
 * read-back object keeps its fields. Buffers are sized from getSize, and written checks that
 * serialization filled that size exactly before it hands the bytes to the reader. Reading a race
 * competitor needs an event that already holds its race and route. So both are added to the event
 * before the entry is serialized, and the read entry must return those same objects.
 */
package com.gallato.model.lib.impl.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.gallato.model.lib.api.ModelLocator;
import com.gallato.model.lib.api.data.IPosition;
import com.gallato.model.lib.api.event.RaceCompetitorStatusType;
import com.gallato.model.lib.api.event.RaceStatusType;
import com.gallato.model.lib.api.event.RaceVisibilityType;
import com.gallato.model.lib.impl.route.Control;
import com.gallato.model.lib.impl.route.ControlPoint;
import com.gallato.model.lib.impl.route.ControlRoute;
import com.gallato.util.lib.api.image.Color;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Positions and model objects round-trip through their byte form, in exactly getSize() bytes.
 */
public class ModelBytesTest {

	/**
	 * Allocates exactly the size the object reports, so a write past getSize throws
	 * BufferOverflowException and a short write is caught by written.
	 */
	private static ByteBuffer bytes(int size) {
		return ByteBuffer.allocate(size);
	}

	/**
	 * Fails unless the writer stopped exactly at capacity, then returns a new buffer over the same
	 * backing array at position zero, so the reader starts from the first byte written.
	 */
	private static ByteBuffer written(ByteBuffer buffer) {
		assertEquals("getSize must match the bytes written", buffer.capacity(), buffer.position());
		return ByteBuffer.wrap(buffer.array());
	}

	@Test
	public void positionRoundTrip() {
		// Seven-decimal coordinates, a fractional speed and a direction just under 360 test the
		// precision of the byte form; the checks below allow an error of 1e-9 on these but none on
		// height.
		IPosition position = ModelLocator.getPositionFactory().createPosition(-10.1234567, 54.7654321, 12, 5.55, 359.99,
				0, 1000L, true);
		ByteBuffer buffer = bytes(position.getSize());
		position.serialize(buffer);
		// Reads with createCompressedPosition, so the bytes serialize writes must be the form that
		// factory method accepts.
		IPosition read = ModelLocator.getPositionFactory().createCompressedPosition(written(buffer));
		assertEquals(-10.1234567, read.getLongitude(), 1e-9);
		assertEquals(54.7654321, read.getLatitude(), 1e-9);
		assertEquals(12, read.getHeight(), 0);
		assertEquals(5.55, read.getSpeed(), 1e-9);
		assertEquals(359.99, read.getDirection(), 1e-9);
		assertTrue(read.isGPSTiming());
	}

	@Test
	public void modelObjectsRoundTrip() throws Exception {
		Event event = new Event(UUID.randomUUID(), "Event", null);
		Race race = new Race(UUID.randomUUID(), "Race");
		// A course area with a character outside ASCII checks that strings survive encoding and
		// decoding.
		race.setCourseArea("Bahn Ä");
		race.setStatus(RaceStatusType.NONE);
		race.setTrackingStartTime(1000L);
		race.setInitialized(false);
		// Race.serialize returns its own array, unlike the buffer-filling objects below, so no
		// size check applies to it.
		Race readRace = new Race(ByteBuffer.wrap(race.serialize()));
		assertEquals(race.getId(), readRace.getId());
		assertEquals("Bahn Ä", readRace.getCourseArea());
		// Visibility is never set on the race, yet the read copy must report ONLINE.
		assertEquals(RaceVisibilityType.ONLINE, readRace.getVisibility());
		assertFalse(readRace.isInitialized());
		// Added only after the race round trip, because the race competitor read later finds this
		// race through the event.
		event.addRace(race);

		Control gate = new Control(UUID.randomUUID(), "Gate", "G");
		// Metadata is JSON text; the read gate must expose the nested value through the dotted key
		// P1.UUID.
		gate.setMetadata("{\"P1\":{\"UUID\":\"x\"}}");
		// Two points make the gate: point 0 is static at longitude 10, and point 1 sits one degree
		// east, so index 1 must read back as 11.
		for (int i = 0; i < 2; i++) {
			ControlPoint point = new ControlPoint();
			point.setLon(10 + i);
			point.setLat(54);
			point.setIsStatic(i == 0);
			point.setTimeStamp(5000L);
			gate.addControlPoint(point);
		}
		ByteBuffer buffer = bytes(gate.getSize());
		gate.serialize(buffer);
		Control readGate = new Control(written(buffer));
		assertEquals("G", readGate.getShortName());
		assertEquals("x", readGate.getTypedProperty("P1.UUID"));
		assertEquals(11, readGate.getControlPoints().get(1).getPosition().getLongitude(), 0);
		assertTrue(readGate.getControlPoints().get(0).isStatic());
		assertEquals(5000L, readGate.getControlPoints().get(0).getPosition().getTimestamp());

		ControlRoute route = new ControlRoute(UUID.randomUUID(), "Course");
		event.addRoute(route);
		// A null first name together with a non-ASCII name and short name; the read copy must keep
		// the first name null.
		Competitor competitor = new Competitor(UUID.randomUUID(), null, "Øresund", "ØR");
		competitor.setNationality("ÅLAND");
		// Alpha 0x80 with full red, checked channel by channel after reading.
		competitor.setColor(new Color("#80FF0000"));
		competitor.setCompetitorClass(new CompetitorClass(UUID.randomUUID(), "Laser", "One design"));
		Team team = new Team(UUID.randomUUID(), "Team");
		team.setNationality("Ísland");
		competitor.setTeam(team);
		competitor.setNonCompeting(true);
		// The last argument is JSON properties; its number 7 must come back through getProperty as
		// the string "7".
		RaceCompetitor entry = new RaceCompetitor(competitor, race, route, "{\"bib\":7}");
		entry.setStatus(RaceCompetitorStatusType.FINISH_CONFIRMED);
		entry.setStartTime(7000L);
		buffer = bytes(entry.getSize());
		entry.serialize(buffer);
		// The event supplies the race and route, and the assertSame checks below require them to
		// be the very objects added earlier, not rebuilt copies.
		RaceCompetitor readEntry = new RaceCompetitor(written(buffer), event);
		Competitor readCompetitor = (Competitor) readEntry.getCompetitor();
		assertEquals("Øresund", readCompetitor.getName());
		assertNull(readCompetitor.getFirstName());
		assertEquals("ÅLAND", readCompetitor.getNationality());
		assertEquals(0x80, readCompetitor.getColor().getAlpha());
		assertEquals(255, readCompetitor.getColor().getRed());
		assertEquals("Laser", readCompetitor.getCompetitorClass().getName());
		assertEquals("Ísland", readCompetitor.getTeam().getNationality());
		assertTrue(readCompetitor.isNonCompeting());
		assertSame(race, readEntry.getRace());
		assertSame(route, readEntry.getRoute());
		assertEquals(RaceCompetitorStatusType.FINISH_CONFIRMED, readEntry.getStatus());
		assertEquals(7000L, readEntry.getStartTime());
		assertEquals("7", readEntry.getProperty("bib"));
	}
}

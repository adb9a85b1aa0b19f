/*
 * Writes JSON documents into a temporary folder and reads them through the event factory and a
 * races reader. The first test reads a races document into an event with its races. It then reads
 * an events list whose entry points at that races document, and a clubs list whose club page leads
 * back to the same event. It checks that the club path returns the event already read. The second
 * test rewrites a races document with one race fewer and checks that a refresh removes the missing
 * race from both the reader's list and its event.
 */
package com.gallato.model.lib.impl.event.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.gallato.model.lib.api.ModelLocator;
import com.gallato.model.lib.api.event.EventType;
import com.gallato.model.lib.api.event.IEvent;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.model.lib.api.event.RaceVisibilityType;
import com.gallato.model.lib.impl.event.Race;

import org.junit.Test;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

/**
 * The events, races and clubs documents become events and races.
 */
public class JSONReadersTest {

	private static final String EVENT = "22222222-0000-0000-0000-000000000001";
	private static final String RACE1 = "22222222-0000-0000-0000-000000000002";
	private static final String RACE2 = "22222222-0000-0000-0000-000000000003";

	/**
	 * The initializer's IOException is why the constructor declares Exception.
	 */
	private final File dir = Files.createTempDirectory("json").toFile();

	public JSONReadersTest() throws Exception {
		// deleteOnExit runs in reverse order of registration, so the files marked later are
		// deleted first and the folder is empty when its own deletion runs.
		dir.deleteOnExit();
	}

	/**
	 * Writing the same name again replaces the old content, which the refresh test relies on.
	 */
	private URI write(String name, String text) throws Exception {
		File file = new File(dir, name);
		file.deleteOnExit();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file.toURI();
	}

	/**
	 * An empty trackingStart yields a tracking start of 0 in the model, as asserted for R2.
	 */
	private static String race(String id, String name, String visibility, String trackingStart) {
		return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"params_url\":\"http://races.example/" + name
				+ ".txt\",\"visibility\":\"" + visibility + "\",\"status\":\"NONE\",\"tracking_starttime\":\""
				+ trackingStart + "\",\"tracking_endtime\":\"2020-06-01 14:00:00\",\"race_starttime\":\"2020-06-01 12:00:00\","
				+ "\"expected_race_startdate\":\"2020-06-01\",\"initialized\":1}";
	}

	/**
	 * Wraps the race entries for one fixed event, joined with commas into the races array.
	 */
	private String racesDocument(String... races) {
		return "{\"event\":{\"id\":\"" + EVENT + "\",\"name\":\"Kiel Week\",\"database\":\"event_kiel\",\"type\":\""
				+ EventType.SAILING.getUUID() + "\",\"starttime\":\"2020-06-01 00:00:00\",\"endtime\":\"2020-06-03 00:00:00\"},"
				+ "\"races\":[" + String.join(",", races) + "]}";
	}

	@Test
	public void documentsBecomeModel() throws Exception {
		// R1 is REPLAY with a tracking start; R2 is ONLINE without one.
		URI racesUri = write("jsonservice.php", racesDocument(race(RACE1, "R1", "REPLAY", "2020-06-01 11:50:00"),
				race(RACE2, "R2", "ONLINE", "")));

		// races document
		IEvent event = ModelLocator.getEventFactory().createEvent(racesUri);
		assertEquals(UUID.fromString(EVENT), event.getId());
		assertEquals("Kiel Week", event.getName());
		assertEquals(EventType.SAILING, event.getEventType());
		// The event start reads as 1590969600000 ms, the base that R1's times below count from.
		assertEquals(1590969600000L, event.getEventStartTime());
		assertEquals(2, event.getRaces().size());
		Race r1 = (Race) event.getRace(UUID.fromString(RACE1));
		assertEquals("R1", r1.getName());
		assertEquals(RaceVisibilityType.REPLAY, r1.getVisibility());
		// Noon is 12 × 3 600 000 ms after the base.
		assertEquals(1590969600000L + 12 * 3600000L, r1.getRaceStartTime());
		assertEquals(1590969600000L + 11 * 3600000L + 50 * 60000L, r1.getTrackingStartTime());
		assertEquals(URI.create("http://races.example/R1.txt"), r1.getParamsURI());
		assertEquals(0, event.getRace(UUID.fromString(RACE2)).getTrackingStartTime());

		// events list
		URI eventsUri = write("events.json", "{\"events\":[{\"database\":\"event_kiel\",\"name\":\"Kiel Week\","
				+ "\"startTime\":\"2020-06-01\",\"endTime\":\"2020-06-03\",\"type\":\"offshoresailing\",\"races_url\":\""
				+ racesUri + "\"}]}");
		// The type string offshoresailing maps to OFFSHORESAILING, and the date-only start and end
		// lie two days apart, 172 800 000 ms.
		List<IEvent> events = ModelLocator.getEventFactory().createEvents(eventsUri);
		assertEquals(1, events.size());
		assertEquals("Kiel Week", events.get(0).getName());
		assertEquals(EventType.OFFSHORESAILING, events.get(0).getEventType());
		assertEquals(2 * 86400000L, events.get(0).getEventEndTime() - events.get(0).getEventStartTime());

		// clubs list: a club page names its races, whose folder holds the races document
		URI clubUri = write("club.json", "{\"club\":{\"name\":\"KYC\"},\"races\":[{\"event_id\":\"" + EVENT
				+ "\",\"params_url\":\"" + new File(dir, "R1.txt").toURI() + "\"}]}");
		// The second club entry has an empty races_url and adds no event, so only one is expected.
		URI clubsUri = write("clubs.json", "{\"events\":[{\"races_url\":\"" + clubUri + "\"},{\"races_url\":\"\"}]}");
		// The result must be the very event instance read from the races document above.
		List<IEvent> clubEvents = ModelLocator.getEventFactory().createEventsForClubs(clubsUri);
		assertEquals(1, clubEvents.size());
		assertSame(event, clubEvents.get(0));
	}

	@Test
	public void refreshDropsRacesGoneFromTheDocument() throws Exception {
		URI racesUri = write("races.json", racesDocument(race(RACE1, "R1", "REPLAY", ""), race(RACE2, "R2", "REPLAY", "")));
		// Each refresh reloads the document from its URI, so the second call sees the rewritten
		// file.
		JSONRacesReader reader = new JSONRacesReader(racesUri);
		reader.refresh();
		assertEquals(2, reader.getRaces().size());

		// Rewrites the same file with R2 removed.
		write("races.json", racesDocument(race(RACE1, "R1", "REPLAY", "")));
		reader.refresh();
		List<IRace> races = reader.getRaces();
		assertEquals(1, races.size());
		assertEquals(UUID.fromString(RACE1), races.get(0).getId());
		// The dropped race is gone from the event too, not only from the reader's list.
		assertNull(reader.getEvent().getRace(UUID.fromString(RACE2)));
	}
}

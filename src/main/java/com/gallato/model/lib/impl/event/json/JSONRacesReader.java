/*
 * Loads one event and its races from a JSON document and registers them through the shared event
 * factory. The "event" object gives the event's id, name, optional type, database and start and
 * end times. Each element of "races" becomes a Race linked back to that event, with its status and
 * visibility set. Every refresh first deletes the races of the previously read event, so
 * re-reading replaces them. When the source is http or https, the event also gets TCP URIs on the
 * same host for stored and live data.
 */
package com.gallato.model.lib.impl.event.json;

import com.gallato.model.lib.api.ModelLocator;
import com.gallato.model.lib.api.event.EventType;
import com.gallato.model.lib.api.event.IEvent;
import com.gallato.model.lib.api.event.IEventFactory;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.model.lib.api.event.RaceStatusType;
import com.gallato.model.lib.api.event.RaceVisibilityType;
import com.gallato.model.lib.impl.event.Event;
import com.gallato.model.lib.impl.event.EventFactory;
import com.gallato.model.lib.impl.event.Race;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that read the JSON with all the race's information.
 */
public class JSONRacesReader {
	
	private static final String __PARAMS_URL = "params_url"; //$NON-NLS-1$
	private static final String __DATABASE = "database"; //$NON-NLS-1$
	private static final String __NAME = "name"; //$NON-NLS-1$
	private static final String __ID = "id"; //$NON-NLS-1$
	private static final String __INITIALIZED = "initialized"; //$NON-NLS-1$
	private static final String __TRACKING_STARTTIME = "tracking_starttime"; //$NON-NLS-1$
	private static final String __TRACKING_ENDTIME = "tracking_endtime"; //$NON-NLS-1$
	private static final String __RACE_STARTTIME = "race_starttime"; //$NON-NLS-1$
	private static final String __EXPECTED_RACE_STARTDATE = "expected_race_startdate"; //$NON-NLS-1$
	private static final String __ENDTIME = "endtime"; //$NON-NLS-1$
	private static final String __STARTTIME = "starttime"; //$NON-NLS-1$
	private static final String __TYPE = "type"; //$NON-NLS-1$
	private static final String __EVENT = "event"; //$NON-NLS-1$
	private static final String __HTTPS = "https"; //$NON-NLS-1$
	private static final String __HTTP = "http"; //$NON-NLS-1$
	private static final String __RACES = "races"; //$NON-NLS-1$
	private static final String __EMPTY_STR = ""; //$NON-NLS-1$
	private static final String VISIBILITY_ATTRIBUTE = "visibility"; //$NON-NLS-1$
	private static final String STATUS_ATTRIBUTE = "status"; //$NON-NLS-1$

	private Event event = null;
	private String jsonURL;
	private URI uri;

	/**
	 * Create an instance of class.
	 * 
	 * @param jsonURL
	 */
	public JSONRacesReader(String jsonURL) {
		this.jsonURL = jsonURL;
		this.uri = null;
	}

	/**
	 * Create an instance of class.
	 * 
	 * @param jsonURL
	 */
	public JSONRacesReader(URI jsonURL) {
		this.jsonURL = jsonURL.toString();
		this.uri = jsonURL;
	}

	/**
	 * Later casts to EventFactory require the locator to return that class; otherwise they throw
	 * ClassCastException.
	 */
	private static final IEventFactory EVENT_FACTORY = ModelLocator
			.getEventFactory();

	/**
	 * Times use "yyyy-MM-dd HH:mm:ss" and are read as UTC.
	 */
	private static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	static {
		SIMPLE_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	public void refresh() throws NotExistJSONException, ReadingJSONException {
		// remove races
		if (event != null) {
			for (IRace race : event.getRaces()) event.deleteRace(race.getId());
		}
		try {
			if (uri == null) {
				uri = new URI(jsonURL);
			}
			InputStream is = uri.toURL().openStream();
			StringBuilder content = new StringBuilder();
			try {
				BufferedReader r = new BufferedReader(new InputStreamReader((is)));
				while (true) {
					String line = r.readLine();
					if (line == null) {
						break;
					}
					content.append(line);
				}
			} finally {
				is.close();
			}
			JSONObject json = new JSONObject(content.toString());

			JSONObject sourceEventAttributes = json.getJSONObject(__EVENT);
			EventType type = null;
			// A missing or null type leaves the event with a null type.
			if (!sourceEventAttributes.isNull(__TYPE)) {
				type = EventType.getEventTypeByUUID(sourceEventAttributes
						.getString(__TYPE));
			}
			event = ((EventFactory) EVENT_FACTORY).addEvent(
					UUID.fromString(sourceEventAttributes.getString(__ID)),
					sourceEventAttributes.getString(__NAME), type, uri,
					sourceEventAttributes.getString(__DATABASE),
					SIMPLE_DATE_FORMAT.parse(sourceEventAttributes
							.getString(__STARTTIME)),
					SIMPLE_DATE_FORMAT.parse(sourceEventAttributes
							.getString(__ENDTIME)));
			JSONArray racesArray = json.getJSONArray(__RACES);
			JSONObject obj;
			for (int i = 0; i < racesArray.length(); i++) {
				obj = racesArray.getJSONObject(i);
				RaceStatusType status = RaceStatusType.fromString(obj
						.getString(STATUS_ATTRIBUTE));
				RaceVisibilityType visibility = RaceVisibilityType
						.fromString(obj.getString(VISIBILITY_ATTRIBUTE));
				String paramsURL = obj.getString(__PARAMS_URL);
				String raceName = obj.getString(__NAME);
				String raceId = obj.getString(__ID);
				// An empty id is only accepted for races that are not ONLINE. This exception is
				// thrown straight out of refresh rather than through the catch blocks below.
				if (__EMPTY_STR.equals(raceId)
						&& visibility == RaceVisibilityType.ONLINE) {
					throw new ReadingJSONException(
							String.format(
									"Invalid UUID for online race: %1$s", jsonURL)); //$NON-NLS-1$
				}

				Date expectedRaceStartDate = null;
				Date trackingStartTime = null;
				Date trackingEndTime = null;
				Date raceStartTime = null;

				// These two keys must be present, since getString fails on a missing key. An empty
				// value leaves the time null.
				if (!(obj.getString(__TRACKING_STARTTIME).isEmpty())) {
					trackingStartTime = SIMPLE_DATE_FORMAT.parse(obj
							.getString(__TRACKING_STARTTIME));
				}

				if (!(obj.getString(__TRACKING_ENDTIME).isEmpty())) {
					trackingEndTime = SIMPLE_DATE_FORMAT.parse(obj
							.getString(__TRACKING_ENDTIME));
				}

				// The race start may be absent, null or empty, and each of these leaves it null.
				if (!obj.isNull(__RACE_STARTTIME)) {
					if (!obj.getString(__RACE_STARTTIME).isEmpty()) {
						raceStartTime = SIMPLE_DATE_FORMAT.parse(obj
								.getString(__RACE_STARTTIME));
					}
				}

				if (!obj.isNull(__EXPECTED_RACE_STARTDATE)) {

					if (!obj.getString(__EXPECTED_RACE_STARTDATE).isEmpty()) {

						// The value carries only a date, so " 00:00:00" is appended to fit the
						// shared format; "2020-05-01" becomes midnight UTC of that day.
						expectedRaceStartDate = SIMPLE_DATE_FORMAT
								.parse(obj.getString(__EXPECTED_RACE_STARTDATE)
										+ " 00:00:00"); //$NON-NLS-1$
					}
				}

				// Defaults to initialized when the key is absent or null. Otherwise only the value
				// 1 counts as true, so 0 or 2 both give false.
				boolean init = true;

				if (!obj.isNull(__INITIALIZED)) {
					init = obj.getInt(__INITIALIZED) == 1;
				}

				// add new race to the parent Event
				Race race = ((EventFactory) EVENT_FACTORY).addRace(raceId,
						raceName, init, trackingStartTime, trackingEndTime,
						raceStartTime, expectedRaceStartDate, visibility,
						new URI(paramsURL));

				race.setStatus(status);
				race.setEvent(event);
			}

			if (__HTTP.equals(uri.getScheme())
					|| __HTTPS.equals(uri.getScheme())) {
				// set the main url for retrieving data
				event.setStoredURI(new URI(String.format(
						"tcp://%1$s:4401", uri.getHost()))); //$NON-NLS-1$
				event.setLiveURI(new URI(String.format(
						"tcp://%1$s:4400", uri.getHost()))); //$NON-NLS-1$	
			}

		} catch (MalformedURLException e) {
			throw new NotExistJSONException(jsonURL);
		} catch (IOException e) {
			throw new NotExistJSONException(jsonURL);
		} catch (JSONException e) {
			throw new ReadingJSONException(jsonURL);
		} catch (ParseException e) {
			throw new ReadingJSONException(jsonURL, e);
		} catch (URISyntaxException e) {
			throw new NotExistJSONException(jsonURL);
		} catch (IllegalArgumentException e) {
			throw new NotExistJSONException(jsonURL);
		}
	}

	/**
	 * Needs a successful refresh first; before that the event is null.
	 */
	public List<IRace> getRaces() {
		return event.getRaces();
	}

	public IEvent getEvent() {
		return event;
	}

}

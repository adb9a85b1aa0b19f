/*
 * Reads a JSON document whose "events" array lists events and turns each entry into an Event. Each
 * entry gives its races URI, name, database, type (looked up by name) and start and end dates in
 * yyyy-MM-dd form. refresh clears the list, downloads and parses the document, and appends one
 * Event per entry. Any I/O, JSON, date or URI failure aborts the rest of the refresh. Events
 * already appended before the failure stay in the list returned by getEvents.
 */
package com.gallato.model.lib.impl.event.json;

import com.gallato.model.lib.api.event.EventType;
import com.gallato.model.lib.api.event.IEvent;
import com.gallato.model.lib.impl.event.Event;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONEventsReader {
	/**
	 * Dates carry no time of day, so each one parses to midnight UTC of that day.
	 */
	static SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd");
	static {
		SIMPLE_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	private List<IEvent> events = Collections
			.synchronizedList(new ArrayList<IEvent>());

	private URI jsonEvents;

	/**
	 * Create an instance of class.
	 * 
	 * @param url
	 */
	public JSONEventsReader(URI url) {
		jsonEvents = url;
	}

	public void refresh() throws NotExistJSONException, ReadingJSONException {
		events.clear();
		// Holds the races_url of the entry being read, so a URI syntax error names that URL rather
		// than the list's.
		String url = null;
		try {
			InputStream is = jsonEvents.toURL().openStream();
			StringBuffer content = new StringBuffer();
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
			JSONArray eventsArray = json.getJSONArray("events");
			JSONObject obj;
			for (int i = 0; i < eventsArray.length(); i++) {
				obj = eventsArray.getJSONObject(i);
				String database = obj.getString("database");
				String name = obj.getString("name");
				Date startdate = SIMPLE_DATE_FORMAT.parse(obj
						.getString("startTime"));
				Date enddate = SIMPLE_DATE_FORMAT.parse(obj
						.getString("endTime"));
				EventType eventType = EventType.getEventTypeByName(obj
						.getString("type"));
				url = obj.getString("races_url");
				events.add(new Event(new URI(url), name, eventType, database,
						startdate, enddate));
			}
		} catch (IOException e) {
			throw new NotExistJSONException(jsonEvents.toString());
		} catch (JSONException e) {
			throw new ReadingJSONException(jsonEvents.toString());
		} catch (ParseException e) {
			throw new ReadingJSONException(jsonEvents.toString());
		} catch (URISyntaxException e) {
			throw new ReadingJSONException(url);
		}
	}

	public List<IEvent> getEvents() {
		return events;
	}

}

/*
 * Builds a list of events from a top-level JSON whose "events" array points at per-club documents.
 * refresh downloads that list and loads each entry's races_url. A document holding an "event"
 * object is read straight into an event with JSONRacesReader. A document holding a "club" has its
 * races collected into a map keyed by event id, with one service URL kept per id. Once the whole
 * list is read, each collected URL is loaded with JSONRacesReader, and any failure there is logged
 * and skipped. The results accumulate in one synchronized list that getEvents returns directly.
 */
package com.gallato.model.lib.impl.event.json;

import com.gallato.model.lib.api.event.IEvent;
import com.gallato.util.lib.api.autolog.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONClubsReader {
	
	private static final Logger _LOGGER = Logger.getLogger(JSONClubsReader.class);
	
	private List<IEvent> events = Collections
			.synchronizedList(new ArrayList<IEvent>());

	private URI jsonClubs;

	/**
	 * Create an instance of class.
	 * 
	 * @param url
	 */
	public JSONClubsReader(URI url) {
		jsonClubs = url;
	}

	/**
	 * Clears earlier results first, so each call rebuilds the list from scratch.
	 */
	public void refresh() throws NotExistJSONException, ReadingJSONException {
		events.clear();
		Map<UUID, String> racesUrlByEventId = new HashMap<UUID, String>();
		// Keeps the last races_url seen, so a bad URI can be reported by its own text.
		String url = null;
		try {
			InputStream is = jsonClubs.toURL().openStream();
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
				String urlStr = obj.getString("races_url");
				if (urlStr == null || urlStr.equals("")) {
					_LOGGER.info("Event without race list. Continue...");
				} else {
					url = urlStr;
					if (url != null) {
						readJSONForClub(new URI(url), racesUrlByEventId);
					}
				}
			}
		} catch (IOException e) {
			throw new NotExistJSONException(jsonClubs.toString());
		} catch (JSONException e) {
			throw new ReadingJSONException(jsonClubs.toString());
		} catch (URISyntaxException e) {
			throw new ReadingJSONException(url);
		}
		// Each event URL gets its own try block, so one unreadable event does not stop the rest.
		// HashMap order leaves the order of these additions unspecified.
		for (String urlStr : racesUrlByEventId.values()) {
			try {
				JSONRacesReader r = new JSONRacesReader(urlStr);
				r.refresh();
				events.add(r.getEvent());
			} catch (Exception e) {
				_LOGGER.error("Impossible to load the races for the json " + urlStr, e);
			}
		}
	}

	/**
	 * Errors here are reported with the top-level list URL, not the club URL.
	 */
	private void readJSONForClub(URI url, Map<UUID, String> racesUrlByEventId) throws NotExistJSONException, ReadingJSONException {
		try {
			InputStream is = url.toURL().openStream();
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
			if (!json.isNull("event")) {
				JSONRacesReader racesReader = new JSONRacesReader(url);
				racesReader.refresh();
				events.add(racesReader.getEvent());
			}
			if (!json.isNull("club")) {
				JSONArray array = json.getJSONArray("races");
				JSONObject obj;
				for (int i = 0; i < array.length(); i++) {
					obj = array.getJSONObject(i);
					String paramsUrl = obj.getString("params_url");
					String uuid = obj.getString("event_id");
					if (paramsUrl != null && uuid != null) {
						UUID id = UUID.fromString(uuid);
						// The first URL found for an event id wins. Later club entries for the
						// same id are ignored.
						if (!racesUrlByEventId.containsKey(id)) {
							int index = paramsUrl.lastIndexOf("/");
							if (index > 0) {
								racesUrlByEventId.put(id,
										paramsUrl.substring(0, index)
												+ "/jsonservice.php");
							}
						}
					}
				}
			}
		} catch (IOException e) {
			throw new NotExistJSONException(jsonClubs.toString());
		} catch (JSONException e) {
			throw new ReadingJSONException(jsonClubs.toString());
		}
	}

	public List<IEvent> getEvents() {
		return events;
	}
}

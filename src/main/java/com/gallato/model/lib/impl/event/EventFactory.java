/*
 * Builds the event model (events, races, competitors, classes, teams, controls, routes and race
 * series) from a flat key/value parameter set, and builds event lists from JSON readers. The
 * createRace overloads turn a URI into an IParameterSet. doCreateRace registers the event and the
 * race, and readParameters then fills them section by section in a fixed order, because later
 * sections resolve UUIDs against objects cached by earlier ones. Every object passes through an
 * add method that keeps one canonical instance per UUID in a synchronized map and copies fresh
 * data into an instance already held, so repeated loads update objects callers already have. After
 * a race is built, attachments taken from the "filebase" parameter and the first URI record a
 * server and a database on its event.
 */
package com.gallato.model.lib.impl.event;

import com.gallato.model.lib.api.ModelLocator;
import com.gallato.model.lib.api.attachment.IAttachmentKey;
import com.gallato.model.lib.api.attachment.IAttachmentManager;
import com.gallato.model.lib.api.event.CreateModelException;
import com.gallato.model.lib.api.event.EventType;
import com.gallato.model.lib.api.event.ICompetitor;
import com.gallato.model.lib.api.event.ICompetitorClass;
import com.gallato.model.lib.api.event.IEvent;
import com.gallato.model.lib.api.event.IEventFactory;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.model.lib.api.event.IRaceSerie;
import com.gallato.model.lib.api.event.ITeam;
import com.gallato.model.lib.api.event.RaceCompetitorStatusType;
import com.gallato.model.lib.api.event.RaceLoadingException;
import com.gallato.model.lib.api.event.RaceStatusType;
import com.gallato.model.lib.api.event.RaceVisibilityType;
import com.gallato.model.lib.api.event.StartTimeType;
import com.gallato.model.lib.api.route.IControl;
import com.gallato.model.lib.api.route.IPathRoute;
import com.gallato.model.lib.api.route.IRoute;
import com.gallato.model.lib.impl.event.json.JSONClubsReader;
import com.gallato.model.lib.impl.event.json.JSONEventsReader;
import com.gallato.model.lib.impl.event.json.JSONRacesReader;
import com.gallato.model.lib.impl.event.json.NotExistJSONException;
import com.gallato.model.lib.impl.event.json.ReadingJSONException;
import com.gallato.model.lib.impl.route.Control;
import com.gallato.model.lib.impl.route.ControlPoint;
import com.gallato.model.lib.impl.route.ControlRoute;
import com.gallato.util.lib.api.UtilLocator;
import com.gallato.util.lib.api.autolog.Logger;
import com.gallato.util.lib.api.exceptions.TimeOutException;
import com.gallato.util.lib.api.programparameters.IParameterSet;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The caches are instance fields, so objects are shared and merged only across loads made through
 * the same factory instance.
 */
public class EventFactory implements IEventFactory {

	private static final Logger LOGGER = Logger.getLogger(EventFactory.class);

	/**
	 * Returned by getDefaultTimeOut as 60 * 1000 = 60000, the same unit that the timeout argument
	 * of the createRace overloads uses.
	 */
	private static final int DEFAULT_TIMEOUT = 60 * 1000;

	private static final String EVENT_TYPE = "EventType";
	private static final String EVENT_TYPE1 = "EventType";
	private static final String EVENT_ID = "EventID";
	private static final String EVENT_NAME = "EventName";
	private static final String EVENT_START_TIME = "EventStartTime";
	private static final String EVENT_END_TIME = "EventEndTime";

	private static final String RACE_ID = "RaceID";
	private static final String RACE_NAME = "RaceName";
	private static final String RACE_START_TIME = "RaceStartTime";
	private static final String RACE_END_TIME = "RaceEndTime";
	private static final String RACE_TRACKING_START_TIME = "RaceTrackingStartTime";
	private static final String RACE_TRACKING_END_TIME = "RaceTrackingEndTime";
	private static final String RACE_STATUS = "RaceStatus";
	private static final String RACE_DATA_SHEET = "RaceDataSheet";
	private static final String LIVE_DELAY_SECS = "LiveDelaySecs";
	private static final String LIVE_DELAY_SECS_RACE = "LiveDelaySecsRace";
	private static final String LIVE_DELAY_SECS_EVENT = "LiveDelaySecsEvent";
	private static final String RACE_COURSE_AREA = "RaceCourseArea";

	/**
	 * Templates whose %1$s takes a competitor prefix such as Comp3, giving keys like Comp3Status
	 * or Comp3RouteUUID for that competitor's entry in this race.
	 */
	private static final String RACE_OBJECT_DATASHEET = "%1$sRaceObjectDataSheet";
	private static final String RACE_OBJECT_STATUS = "%1$sStatus";
	private static final String RACE_OBJECT_START_TIME = "%1$sStartTime";
	private static final String RACE_OBJECT_ROUTE_UUID = "%1$sRouteUUID";
	private static final String RACE_OBJECT_STATUS_TIME = "%1$sStatusTime";

	private static final String OFFICIAL_RANK = "%1$sOfficialRank";
	private static final String OFFICIAL_FINISHTIME = "%1$sOfficialFinishTime";

	/**
	 * Competitors are numbered from 1, so competitor 2's name key is COMPETITOR_NAME applied to
	 * Comp2, that is Comp2name.
	 */
	private static final String COMPETITOR_PREFIX = "Comp%1$d";
	private static final String COMPETITOR_UUID = "%1$suuid";
	private static final String COMPETITOR_NAME_SHORT = "%1$snameshort";
	private static final String COMPETITOR_NAME = "%1$sname";
	private static final String COMPETITOR_INITIALS = "%1$sinitials";
	private static final String COMPETITOR_DESCRIPTION = "%1$sdescription";
	private static final String COMPETITOR_NATIONALITY = "%1$snationality";
	private static final String COMPETITOR_COLOR = "%1$scolor";
	private static final String COMPETITOR_CLASS_UUID = "%1$sClassUUID";
	private static final String COMPETITOR_DATASHEET = "%1$sDataSheet";
	private static final String COMPETITOR_HANDICAP_DINSTANCE = "%1$shandicapDistance";
	private static final String COMPETITOR_HANDICAP = "%1$shandicap";
	private static final String COMPETITOR_FAVOURITE = "%1$sfavourite";
	private static final String COMPETITOR_NON_COMPETING = "%1$snoncompeting";

	/**
	 * Control keys combine this prefix with a suffix, e.g. ControlPoint1 with MARK_1_LATITUDE
	 * gives ControlPoint1Mark1Lat.
	 */
	private static final String CONTROL_POINT_PREFIX = "ControlPoint%1$d";
	private static final String MARK_1_LATITUDE = "%1$sMark1Lat";
	private static final String MARK_1_LONGITUDE = "%1$sMark1Lon";
	private static final String MARK_1_OFFSET = "%1$sMark1M";
	private static final String MARK_1_STATIC = "%1$sMark1Static";

	private static final String MARK_2_LATITUDE = "%1$sMark2Lat";
	private static final String MARK_2_LONGITUDE = "%1$sMark2Lon";
	private static final String MARK_2_OFFSET = "%1$sMark2M";
	private static final String MARK_2_STATIC = "%1$sMark2Static";

	private final static String PATH_SEPARATOR = "/";
	private static final String P1_UUID = "P1.UUID";
	private static final String P2_UUID = "P2.UUID";
	private static final String INITIALIZED = "Initialized";
	private static final String START_TYPE = "StartType";
	private static final String INDIVIDUAL = "Individual";
	private static final String START_TIME_TYPE = "StartTimeType";

	/**
	 * One cache per model type, keyed by UUID. Each map is guarded by synchronizing on the map
	 * itself, both in the add methods and in getCached and clearCache.
	 */
	private final Map<UUID, Event> events = new HashMap<UUID, Event>();
	private final Map<UUID, Race> races = new HashMap<UUID, Race>();
	private final Map<UUID, Competitor> competitors = new HashMap<UUID, Competitor>();
	private final Map<UUID, CompetitorClass> competitorClasses = new HashMap<UUID, CompetitorClass>();
	private final Map<UUID, ControlRoute> routes = new HashMap<UUID, ControlRoute>();
	private final Map<UUID, Team> teams = new HashMap<UUID, Team>();
	private final Map<UUID, RaceSerie> raceSeries = new HashMap<UUID, RaceSerie>();
	private final Map<UUID, Control> controls = new HashMap<UUID, Control>();

	@Override
	public int getDefaultTimeOut() {
		return DEFAULT_TIMEOUT;
	}

	@Override
	public IRace createRace(URI uri) throws CreateModelException {
		return createRace(UtilLocator.createParamerSet(uri));
	}

	@Override
	public IRace createRace(URI uri, int timeout) throws CreateModelException, TimeOutException {
		return createRace(UtilLocator.createParamerSet(uri, timeout));
	}

	@Override
	public IRace createRace(URI uri, URI liveUri, URI storedUri) throws CreateModelException {
		return createRace(UtilLocator.createParamerSet(uri), liveUri, storedUri);
	}

	@Override
	public IRace createRace(URI uri, int timeout, URI liveUri, URI storedUri) throws CreateModelException,
			TimeOutException {
		return createRace(UtilLocator.createParamerSet(uri, timeout), liveUri, storedUri);
	}

	@Override
	public IRace createRace(IParameterSet params, URI liveUri, URI storedUri) throws CreateModelException {
		// Both URIs are stored as plain parameters before the race is read, so they travel inside
		// the parameter set that the Event and Race constructors receive; toString means neither
		// URI may be null.
		params.setParameter("live-uri", liveUri.toString());
		params.setParameter("stored-uri", storedUri.toString());
		try {
			return createRace(params);
		} catch (CreateModelException e) {
			throw new CreateModelException(e);
		}

	}

	@Override
	public void deleteCache() {
		// Each map is locked and cleared on its own, so a load running at the same time may refill
		// some caches while others are still empty.
		clearCache(events);
		clearCache(races);
		clearCache(competitors);
		clearCache(competitorClasses);
		clearCache(routes);
		clearCache(teams);
		clearCache(raceSeries);
		clearCache(controls);
	}

	/**
	 * Locks on the map so a clear never interleaves with an add or lookup on the same map.
	 */
	private static void clearCache(Map<UUID, ?> map) {
		synchronized (map) {
			map.clear();
		}
	}

	/**
	 * Returns null when the UUID has not been cached, and callers treat null as "not resolved".
	 */
	private static <V> V getCached(Map<UUID, V> map, UUID id) {
		synchronized (map) {
			return map.get(id);
		}
	}

	/**
	 * Records the URI itself, the URI without its last path segment as "server", and a database
	 * name found in the path; a URI that cannot become a URL adds no attachments.
	 */
	private void addAttachments(IEvent event, URI uri) {
		IAttachmentManager manager = ModelLocator.getAttachmentManager();

		if (uri != null) {
			URL url;
			try {
				url = uri.toURL();
			} catch (MalformedURLException e) {
				LOGGER.error("Error attaching attributes to the event", e);
				return;
			}
			event.setAttachment(manager.newKey(IEvent.class, "url"), uri);

			// Splits on "/", so a path ending in a/event_x/params.txt yields segments ending "a",
			// "event_x", "params.txt".
			String[] strings = url.toExternalForm().split(PATH_SEPARATOR);
			StringBuilder sb = new StringBuilder();
			// The last segment is left out and every kept segment is followed by "/", so the
			// server value ends in "a/event_x/" for the example above.
			for (int i = 0; i < strings.length - 1; i++) {
				sb.append(strings[i]);
				sb.append(PATH_SEPARATOR);
			}
			event.setAttachment(manager.newKey(IEvent.class, "server"), sb.toString());

			String database = null;

			// First choice is the parent folder of the file when it starts with "event_", e.g.
			// "event_x" in the example.
			if (strings.length >= 2) {
				String string = strings[strings.length - 2];

				if (string.startsWith("event_")) {
					database = string;
				}
			}

			// Otherwise the file name is searched: for "run_event_abc-2.txt" the text from
			// "event_" is "event_abc-2.txt", and cutting at the first "-" gives "event_abc"; with
			// no "-" after it, no database is set.
			if (database == null) {
				String string = strings[strings.length - 1];
				int start = string.indexOf("event_");
				if (start >= 0) {
					string = string.substring(start, string.length());
					int end = string.indexOf("-");
					if (end > 0) {
						database = string.substring(0, end);
					}
				}
			}

			if (database != null) {
				event.setAttachment(manager.newKey(IEvent.class, "database"), database);
			}
		}

	}

	/**
	 * Creates a new Race from RaceID and RaceName and then applies the optional race keys to it.
	 */
	private Race readRaceInfo(IParameterSet params) throws RaceLoadingException {
		UUID id = params.getParameterUUID(RACE_ID);
		String name = params.getParameter(RACE_NAME);
		Race race = new Race(id, name, params);
		readRaceInfo(params, race);
		return race;
	}

	/**
	 * Package-visible so an existing race can be refreshed from new parameters; keys that are
	 * absent leave the race's current values untouched.
	 */
	void readRaceInfo(IParameterSet params, Race race) throws RaceLoadingException {
		// A parameter set that is missing or not ready stops the load before any field of the race
		// is changed.
		if (params == null || !params.isReady()) {
			throw new RaceLoadingException("It has not been possible to download the parameters file. Try again...");
		}
		if (params.isParameter(RACE_START_TIME)) {
			race.setStartTime(params.getParameterDateLong(RACE_START_TIME));
		}
		if (params.isParameter(RACE_END_TIME)) {
			race.setEndTime(params.getParameterDateLong(RACE_END_TIME));
		}
		if (params.isParameter(RACE_TRACKING_START_TIME)) {
			race.setTrackingStartTime(params.getParameterDateLong(RACE_TRACKING_START_TIME));
		}
		if (params.isParameter(RACE_TRACKING_END_TIME)) {
			race.setTrackingEndTime(params.getParameterDateLong(RACE_TRACKING_END_TIME));
		}
		if (params.isParameter(RACE_STATUS)) {
			race.setStatus(RaceStatusType.fromString(params.getParameter(RACE_STATUS)));
		}
		
		if (params.isParameter(RACE_DATA_SHEET)) {
			race.setMetadata(params.getParameter(RACE_DATA_SHEET));
		}
		
		// An event-level delay takes precedence, and the race-level delay is read only together
		// with it; the plain LiveDelaySecs key is used only when there is no event-level delay.
		if (params.isParameter(LIVE_DELAY_SECS_EVENT)) {
			race.setLiveDelay(params.getParameterInt(LIVE_DELAY_SECS_EVENT));
			if (params.isParameter(LIVE_DELAY_SECS_RACE)) {
				race.setLiveDelayRace(params.getParameterInt(LIVE_DELAY_SECS_RACE));
			}
		} else if (params.isParameter(LIVE_DELAY_SECS)) {
			race.setLiveDelay(params.getParameterInt(LIVE_DELAY_SECS));
		}
		
		if (params.isParameter(RACE_COURSE_AREA)) {
			race.setCourseArea(params.getParameter(RACE_COURSE_AREA));
		}
		// StartType only picks between Individual (exact text "Individual") and RaceStart for any
		// other value. It is consulted only when StartTimeType is absent, and when both are absent
		// the race keeps its current start time type.
		String startType = params.isParameter(START_TYPE) ? params.getParameter(START_TYPE) : null;
		String startTimeType = params.isParameter(START_TIME_TYPE) ? params.getParameter(START_TIME_TYPE) : null;
		if (startTimeType != null) {
			// it has priority over startType
			race.setStartTimeType(StartTimeType.getStartTime(startTimeType));
		} else if (startType != null) {
			if (startType.equals(INDIVIDUAL)) {
				race.setStartTimeType(StartTimeType.Individual);
			} else {
				race.setStartTimeType(StartTimeType.RaceStart);
				
			}
		}
		
		// we read initialized after we read Race start time
		if (params.isParameter(INITIALIZED)) {
			race.setInitialized(params.getParameterBoolean(INITIALIZED, true));
		} 
	}

	/**
	 * Reads Class1UUID, Class2UUID, ... until the first missing UUID key, so a gap in the
	 * numbering ends the list. A class without a Name key is logged and skipped, but the numbering
	 * still advances.
	 */
	private void readCompetitorClasses(IParameterSet params, Event event) {
		String prefix = String.format("Class%1$d", 1);
		int i = 1;
		// The prefix is rebuilt after the body has already incremented i, so the first pass uses
		// Class1 and the next uses Class2.
		for (; params.isParameter(prefix + "UUID"); prefix = String.format("Class%1$d", i)) {
			UUID id = params.getParameterUUID(prefix + "UUID");
			if (params.isParameter(prefix + "Name")) {
				String name = params.getParameter(prefix + "Name");
				// The name is passed for both name arguments, so the class has no separate short
				// name here.
				event.addCompetitorClass(addCompetitorClass(new CompetitorClass(id, name, name)));
			} else {
				LOGGER.error("A class has to have a name");
			}
			i++;
		}
	}

	/**
	 * Reads Comp1, Comp2, ... until the first missing uuid key. Each one becomes a competitor
	 * merged into the shared cache and added to the event, plus a RaceCompetitor that links it to
	 * this race with its route, status and start time.
	 */
	private void readCompetitors(IParameterSet params, Event event, Race race) {
		// Clears the race's competitor list first, so a reload replaces the entries instead of
		// appending duplicates.
		race.removeAllCompetitors();
		String prefix = String.format(COMPETITOR_PREFIX, 1);
		int i = 1;
		for (; params.isParameter(String.format(COMPETITOR_UUID, prefix)); prefix = String
				.format(COMPETITOR_PREFIX, i)) {
			UUID id = params.getParameterUUID(String.format(COMPETITOR_UUID, prefix));
			String name = params.getParameter(String.format(COMPETITOR_NAME, prefix));
			Competitor competitor = new Competitor(id, null, name, null);
			String shortName = params.getParameter(String.format(COMPETITOR_INITIALS, prefix));
			// Initials win when present; nameshort is used only when the initials key gives null.
			if (shortName == null && params.isParameter(String.format(COMPETITOR_NAME_SHORT, prefix))) {
				// without initials, the short name is used
				shortName = params.getParameter(String.format(COMPETITOR_NAME_SHORT, prefix));
			}
			competitor.setShortName(shortName);
			
			if (params.isParameter(String.format(COMPETITOR_DESCRIPTION, prefix))) {
				competitor.setDescription(params.getParameter(String.format(COMPETITOR_DESCRIPTION, prefix)));
			}
			
			if (params.isParameter(String.format(COMPETITOR_CLASS_UUID, prefix))) {
				UUID classUUID = params.getParameterUUID(String.format(COMPETITOR_CLASS_UUID, prefix));
			
				// The class must already be cached by readCompetitorClasses in this load or an
				// earlier one; an unknown class UUID leaves the competitor without a class.
				CompetitorClass competitorClass = getCached(competitorClasses, classUUID);
				if (competitorClass != null) {
					competitor.setCompetitorClass(competitorClass);
				}
			}
			
			if (params.isParameter(String.format(COMPETITOR_COLOR, prefix))) {
				competitor.setColor(params.getParameterColor(String.format(COMPETITOR_COLOR, prefix)));
			}
			
			if (params.isParameter(String.format(COMPETITOR_NATIONALITY, prefix))) {
				competitor.setNationality(params.getParameter(String.format(COMPETITOR_NATIONALITY, prefix)));
			}
			
			if (params.isParameter(String.format(COMPETITOR_DATASHEET, prefix))) {
				competitor.setMetadata(params.getParameter(String.format(COMPETITOR_DATASHEET, prefix)));
			}
			
			if (params.isParameter(String.format(COMPETITOR_HANDICAP, prefix))) {
				competitor.setHandicapToT(params.getParameterFloat(String.format(COMPETITOR_HANDICAP, prefix)));
			}
			
			if (params.isParameter(String.format(COMPETITOR_HANDICAP_DINSTANCE, prefix))) {
				competitor.setHandicapToD(params.getParameterFloat(String.format(COMPETITOR_HANDICAP_DINSTANCE, prefix)));
			}
			
			if (params.isParameter(String.format(COMPETITOR_FAVOURITE, prefix))) {
				competitor.setFavourite(params.getParameterBoolean(String.format(COMPETITOR_FAVOURITE, prefix)));
			}
			if (params.isParameter(String.format(COMPETITOR_NON_COMPETING, prefix))) {
				competitor.setNonCompeting(params.getParameterBoolean(String.format(COMPETITOR_NON_COMPETING, prefix)));
			}

			// The cached instance is used from here on, so the event and the race competitor refer
			// to the same object that earlier loads returned.
			competitor = addCompetitor(competitor);
			event.addCompetitor(competitor);

			String raceObjectDatasheet = null;

			if (params.isParameter(String.format(RACE_OBJECT_DATASHEET, prefix))) {
				raceObjectDatasheet = params.getParameter(String.format(RACE_OBJECT_DATASHEET, prefix));
			}

			// A competitor with no status key counts as RACING.
			RaceCompetitorStatusType status = RaceCompetitorStatusType.RACING;
			if (params.isParameter(String.format(RACE_OBJECT_STATUS, prefix))) {
				status = RaceCompetitorStatusType.fromString(params.getParameter(String.format(RACE_OBJECT_STATUS,
						prefix)));
			}

			// 0 means no status time, both when the key is absent and when its date value cannot
			// be read.
			long statusTime = 0;
			if (params.isParameter(String.format(RACE_OBJECT_STATUS_TIME, prefix))) {
				statusTime = params.getParameterDateLong(String.format(RACE_OBJECT_STATUS_TIME, prefix), 0);
			}

			IRoute route = null;
			if (params.isParameter(String.format(RACE_OBJECT_ROUTE_UUID, prefix))) {
				UUID routeUUID = params.getParameterUUID(String.format(RACE_OBJECT_ROUTE_UUID, prefix));
				// Routes are cached by readControlRoute, which readParameters runs before this
				// method; an unknown route UUID leaves the route null.
				route = getCached(routes, routeUUID);
			}

			RaceCompetitor raceCompetitor = new RaceCompetitor(competitor, race, route, raceObjectDatasheet);

			raceCompetitor.setStatus(status);
			raceCompetitor.setStatusTime(statusTime);
			// Official rank and finish time default to 0 when their keys are absent.
			raceCompetitor.setOfficialRank(params.getParameterInt(String.format(OFFICIAL_RANK, prefix), 0));
			raceCompetitor
					.setOfficialFinishTime(params.getParameterDateLong(String.format(OFFICIAL_FINISHTIME, prefix), 0));

			// The start time comes from the competitor's own key, then the race start, then the
			// tracking start, each used only when greater than 0. If none applies, no start time
			// is set on the race competitor.
			if (params.isParameter(String.format(RACE_OBJECT_START_TIME, prefix))) {
				long startTime = params.getParameterDateLong(String.format(RACE_OBJECT_START_TIME, prefix));
				raceCompetitor.setStartTime(startTime);
			} else if (race.getRaceStartTime() > 0) {
				raceCompetitor.setStartTime(race.getRaceStartTime());
			} else if (race.getTrackingStartTime() > 0) {
				raceCompetitor.setStartTime(race.getTrackingStartTime());
			}

			race.addRaceCompetitor(raceCompetitor);

			i++;
		}
	}

	/**
	 * Reads Team1UUID, Team2UUID, ... and attaches listed competitors to each team. It runs after
	 * readCompetitors so that member lookups can find the competitors in the cache.
	 */
	private void readTeams(IParameterSet params, Event event) {
		String prefix = String.format("Team%1$d", 1);
		int i = 1;
		for (; params.isParameter(prefix + "UUID"); prefix = String.format("Team%1$d", i)) {
			UUID id = params.getParameterUUID(prefix + "UUID");
			// A team without a name key is named by the text of its UUID.
			String name = id.toString();
			if (params.isParameter(prefix + "name")) {
				name = params.getParameter(prefix + "name");
			}

			Team team = addTeam(new Team(id, name));
			event.addTeam(team);

			// Member keys are nested under the team prefix, e.g. Team1Comp1, Team1Comp2, counted
			// from 1 until the first missing key.
			String competitorPrefix = String.format(prefix + "Comp%1$d", 1);
			int competitorIndex = 1;
			for (; params.isParameter(competitorPrefix + "UUID"); competitorPrefix = String.format(prefix + "Comp%1$d",
					competitorIndex)) {
				if (params.isParameter(competitorPrefix + "uuid")) {
					UUID competitorId = params.getParameterUUID(competitorPrefix + "uuid");
					// Only competitors already in the cache get the team; unknown UUIDs are passed
					// over without error.
					Competitor competitor = getCached(competitors, competitorId);
					if (competitor != null) {
						competitor.setTeam(team);
					}
				}
				competitorIndex++;
			}

			i++;
		}
	}

	/**
	 * Reads Route1UUID, Route2UUID, ... into ControlRoutes whose controls come from the cache that
	 * readControls fills. Each merged route is added to both the event and the race.
	 */
	private void readControlRoute(IParameterSet params, Event event, Race race) {
		String prefix = String.format("Route%1$d", 1);
		int i = 1;
		for (; params.isParameter(prefix + "UUID"); prefix = String.format("Route%1$d", i)) {
			UUID id = params.getParameterUUID(prefix + "UUID");
			String description = params.getParameter(prefix + "Description");
			ControlRoute route = new ControlRoute(id, description);
			// A missing Length key gives a length of 0.
			route.setLength(params.getParameterLong(prefix + "Length", 0));
			if (params.isParameter(prefix + "DataSheet")) {
				route.setMetadata(params.getParameter(prefix + "DataSheet"));
			}
			String controlPrefix = String.format(prefix + "ControlPoint%1$d", 1);
			int controlIndex = 1;
			// Control references are numbered per route, e.g. Route1ControlPoint1UUID, and are
			// added in numbering order, which sets the order of controls on the route.
			for (; params.isParameter(controlPrefix + "UUID"); controlPrefix = String.format(
					prefix + "ControlPoint%1$d", controlIndex)) {
				UUID controlId = params.getParameterUUID(controlPrefix + "UUID");
				route.addControl(getCached(controls, controlId));
				controlIndex++;
			}

			// Merge first and pass the cached instance on, so the event and the race hold the same
			// route object.
			route = addRoute(route);
			event.addRoute(route);
			race.addRoute(route);

			i++;
		}

	}

	/**
	 * Path routes come from a separate file named by the PathRouteFile key. Each one is merged
	 * into the route cache and added to the event only, not to the race.
	 */
	private void readPathRoute(IParameterSet params, Event event) {
		if (params.isParameter("PathRouteFile")) {
			URL pathRouteFileUrl = params.getParameterURL("PathRouteFile");
			for (IPathRoute pathRoute : ModelLocator.getPathRouteFactory().createPathRoute(pathRouteFileUrl)) {
				// mergeRoute keeps an existing route with the same UUID and only replaces its
				// segments.
				event.addRoute(mergeRoute(pathRoute));
			}

		}
	}

	/**
	 * Reads ControlPoint1, ControlPoint2, ... into Controls with one or two mark points each,
	 * merges them into the control cache and adds them to the event.
	 */
	private void readControls(IParameterSet params, Event event) {
		String prefix = String.format(CONTROL_POINT_PREFIX, 1);
		int i = 1;
		for (; params.isParameter(prefix + "UUID"); prefix = String.format(CONTROL_POINT_PREFIX, i)) {
			// A control without a Name key is called "M1".
			String name = "M1";
			if (params.isParameter(prefix + "Name")) {
				name = params.getParameter(prefix + "Name");
			}
			UUID id = params.getParameterUUID(prefix + "UUID");
			String shortName = params.getParameter(prefix + "ShortName");
			if (shortName == null) {
				// Without a ShortName key the first two characters of the name are used, e.g.
				// "Gate" gives "Ga" and a one-letter name stays whole.
				shortName = name.substring(0, Math.min(2, name.length()));
			}
			// Any HasTwoPoints value other than "0" makes the control a two-mark control; a
			// missing key means one mark.
			boolean twoPoints = params.isParameter(prefix + "HasTwoPoints")
					&& !params.getParameter(prefix + "HasTwoPoints").equals("0");
			Control control = new Control(id, name, shortName);
			control.setMapName(params.getParameter(prefix + "MapName", null));

			String courseArea = String.format("%1$sCourseArea", prefix);
			if (params.isParameter(courseArea)) {
				control.setCourseArea(params.getParameter(courseArea));
			}

			if (params.isParameter(prefix + "DataSheet")) {
				control.setMetadata(params.getParameter(prefix + "DataSheet"));
			}

			ControlPoint point1 = new ControlPoint();
			// A missing coordinate is stored as Double.MAX_VALUE rather than 0, so it cannot be
			// mistaken for a real position on the equator or the prime meridian.
			point1.setLon(params.getParameterDouble(String.format(MARK_1_LONGITUDE, prefix), Double.MAX_VALUE));
			point1.setLat(params.getParameterDouble(String.format(MARK_1_LATITUDE, prefix), Double.MAX_VALUE));
			String mark1mOffset = String.format(MARK_1_OFFSET, prefix);
			if (params.isParameter(mark1mOffset)) {
				point1.setM(params.getParameterDouble(mark1mOffset));
			}

			point1.setIsStatic(params.getParameterBoolean(String.format(MARK_1_STATIC, prefix), Boolean.FALSE));
			// Every mark is stamped with the event start time, not a time of its own.
			point1.setTimeStamp(params.getParameterDateLong(EVENT_START_TIME));
			// A one-mark control gives its only point the control's own UUID, while two-mark
			// controls take point ids from the P1.UUID and P2.UUID properties when the control has
			// them.
			if (twoPoints) {
				String pointId = (String) control.getTypedProperty(P1_UUID);
				if (pointId != null) {
					point1.setId(UUID.fromString(pointId));
				}
			} else {
				point1.setId(control.getId());
			}
			control.addControlPoint(point1);
			if (twoPoints) {
				ControlPoint point2 = new ControlPoint();
				point2.setLon(params.getParameterDouble(String.format(MARK_2_LONGITUDE, prefix), Double.MAX_VALUE));
				point2.setLat(params.getParameterDouble(String.format(MARK_2_LATITUDE, prefix), Double.MAX_VALUE));
				String mark2mOffset = String.format(MARK_2_OFFSET, prefix);
				if (params.isParameter(mark2mOffset)) {
					point2.setM(params.getParameterDouble(mark2mOffset));
				}

				point2.setIsStatic(params.getParameterBoolean(String.format(MARK_2_STATIC, prefix), Boolean.FALSE));
				point2.setTimeStamp(params.getParameterDateLong(EVENT_START_TIME));
				String pointId = (String) control.getTypedProperty(P2_UUID);
				if (pointId != null) {
					point2.setId(UUID.fromString(pointId));
				}
				control.addControlPoint(point2);
			}
			// The cached control is what the event receives, and it is also what route lookups
			// find later.
			event.addControl(addControl(control));
			i++;
		}
	}

	@Override
	public IRace createRace(IParameterSet params) throws CreateModelException {
		IRace race;
		try {
			race = doCreateRace(params);
		} catch (RaceLoadingException e) {
			throw new CreateModelException(e);
		}

		addAttachments(race.getEvent(), params);
		return race;
	}

	/**
	 * Attachments come from two sources: the "filebase" parameter, and the first URI of the
	 * parameter set through addAttachments(IEvent, URI).
	 */
	private void addAttachments(IEvent event, IParameterSet params) {
		IAttachmentManager attManager = ModelLocator.getAttachmentManager();

		if (params.isParameter("filebase")) {
			event.setAttachment(attManager.newKey(IEvent.class, "server"), params.getParameter("filebase") + PATH_SEPARATOR);

			IAttachmentKey database = attManager.newKey(IEvent.class, "database");
			// For a filebase of "data/event_x" the server becomes "data/event_x/" and the database
			// becomes the last segment, "event_x".
			String[] strings = params.getParameter("filebase").split(PATH_SEPARATOR);
			event.setAttachment(database, strings[strings.length - 1]);
		}
		// Runs after the filebase step, so when both sources set server or database, the value
		// derived from the URI is set last.
		if (params.getURIs().size() > 0) {
			URI uri = params.getURIs().get(0);
			addAttachments(event, uri);
		}
	}

	/**
	 * Builds and caches the event, then the race, then fills both through readParameters. The
	 * returned race is the cached instance, which may be one that an earlier load created.
	 */
	private IRace doCreateRace(IParameterSet params) throws RaceLoadingException {

		if (!params.isReady()) {
			throw new RaceLoadingException("It has not been possible to download the parameters file. Try again...");
		}

		UUID eventId = params.getParameterUUID(EVENT_ID);
		String eventName = params.getParameter(EVENT_NAME);
		// Without an EventType key the event is treated as SAILING.
		EventType eventType = EventType.SAILING;

		if (params.isParameter(EVENT_TYPE)) {
			eventType = EventType.getEventTypeByUUID(params.getParameter(EVENT_TYPE));
		}

		// Missing event start or end dates become 0.
		long eventStart = params.getParameterDateLong(EVENT_START_TIME, 0);
		long eventEnd = params.getParameterDateLong(EVENT_END_TIME, 0);

		Event event = new Event(eventId, eventName, eventType, eventStart, eventEnd, params);
		// Reassigned to the cached instance, so the race is linked to the event object that other
		// callers already share.
		event = addEvent(event);
		Race race = readRaceInfo(params);
		race = addRace(race);
		readParameters(params, event, race);
		// The first URI of the parameter set is kept on the race as its parameters URI; a set with
		// no URIs leaves it unset.
		if (params.getURIs() != null && params.getURIs().size() >= 1) {
			race.setParamsURI(params.getURIs().get(0));
		}
		return race;

	}

	/**
	 * The order matters: race series before the RaceSerie lookup, controls before routes, routes
	 * and classes before competitors, and competitors before teams, because each later step
	 * resolves UUIDs through the caches that earlier steps fill.
	 */
	void readParameters(IParameterSet params, Event event, Race race) {
		race.setEvent(event);
		readRaceSeries(params, event);
		if (params.isParameter("RaceSerie")) {
			UUID raceSerieId = params.getParameterUUID("RaceSerie");
			// An unknown series UUID sets the race's series to null.
			race.setRaceSerie(getCached(raceSeries, raceSerieId));
		}
		readControls(params, event);
		readControlRoute(params, event, race);
		readPathRoute(params, event);
		readCompetitorClasses(params, event);
		readCompetitors(params, event, race);
		readTeams(params, event);
	}

	/**
	 * Reads RaceSerie1UUID with RaceSerie1Name, then RaceSerie2..., stopping at the first missing
	 * UUID key.
	 */
	private void readRaceSeries(IParameterSet params, Event event) {
		String raceSeriesPrefix = "RaceSerie" + 1 + "UUID";
		int i = 1;
		for (; params.isParameter(raceSeriesPrefix); raceSeriesPrefix = "RaceSerie" + i + "UUID") {
			UUID id = params.getParameterUUID(raceSeriesPrefix);
			String name = params.getParameter("RaceSerie" + i + "Name");

			RaceSerie raceSerie = new RaceSerie(id, name);

			raceSerie = addRaceSerie(raceSerie);
			event.addRaceSerie(raceSerie);
			i++;
		}
	}

	@Override
	public IEvent createEvent(URI uri) throws CreateModelException {
		JSONRacesReader reader = new JSONRacesReader(uri);
		try {
			reader.refresh();
			return reader.getEvent();
		} catch (NotExistJSONException e) {
			LOGGER.debug("Element do not exists in JSON", e);
			throw new CreateModelException(e);
		} catch (ReadingJSONException e) {
			LOGGER.debug("Error reading JSON", e);
			throw new CreateModelException(e);
		}
	}

	@Override
	public List<IEvent> createEvents(URI uri) throws CreateModelException {
		JSONEventsReader reader;
		try {
			reader = new JSONEventsReader(uri);
			reader.refresh();

			List<IEvent> events = reader.getEvents();
			List<IEvent> ievents = new ArrayList<IEvent>();
			for (IEvent event : events) {
				ievents.add(addEvent((Event) event));
			}
			return ievents;
		} catch (NotExistJSONException e) {
			LOGGER.debug("Element do not exists in JSON", e);
			throw new CreateModelException(e);
		} catch (ReadingJSONException e) {
			LOGGER.debug("Error reading JSON", e);
			throw new CreateModelException(e);
		}
	}

	@Override
	public List<IEvent> createEventsForClubs(URI uri) throws CreateModelException {
		JSONClubsReader reader;
		try {
			reader = new JSONClubsReader(uri);
			reader.refresh();

			List<IEvent> events = reader.getEvents();
			List<IEvent> ievents = new ArrayList<IEvent>();
			for (IEvent event : events) {
				ievents.add(addEvent((Event) event));
			}
			return ievents;
		} catch (NotExistJSONException e) {
			LOGGER.debug("Element do not exists in JSON", e);
			throw new CreateModelException(e);
		} catch (ReadingJSONException e) {
			LOGGER.debug("Error reading JSON", e);
			throw new CreateModelException(e);
		}
	}

	/**
	 * Lets callers register an event built from loose fields; it merges into the cache like any
	 * loaded event.
	 */
	public Event addEvent(UUID id, String name, EventType eventType, URI uri, String database, Date start, Date end) {
		return addEvent(new Event(id, uri, name, eventType, database, start, end));
	}

	/**
	 * If the UUID is already cached, the new event's data is copied into the cached one and the
	 * cached one is returned; otherwise the argument itself becomes the cached instance. Callers
	 * must always use the return value.
	 */
	private Event addEvent(IEvent event) {
		synchronized (events) {
			if (events.containsKey(event.getId())) {
				Event e = events.get(event.getId());
				e.copy((Event) event);
				return e;
			} else {
				events.put(event.getId(), (Event) event);
			}
			return (Event) event;
		}
	}

	/**
	 * Builds a Race from loose fields and merges it into the race cache by its id.
	 */
	public Race addRace(String uuid, String name, boolean initialized, Date trackingStart, Date trackingEnd, Date raceStart,
			Date expectedRaceStart, RaceVisibilityType visibilityType, URI uri) {
		return addRace(new Race(uuid, name, initialized, trackingStart, trackingEnd, raceStart, expectedRaceStart, visibilityType, uri));
	}

	/**
	 * Same merge rule as addEvent: one canonical Race per UUID, and later loads copy their data
	 * into it.
	 */
	private Race addRace(IRace race) {
		synchronized (races) {
			if (races.containsKey(race.getId())) {
				Race r = races.get(race.getId());
				r.copy((Race) race);
				return r;
			} else {
				races.put(race.getId(), (Race) race);
			}
			return (Race) race;
		}
	}

	/**
	 * Same merge rule as addEvent for competitors, so a competitor listed in several races stays a
	 * single object.
	 */
	private Competitor addCompetitor(ICompetitor competitor) {
		synchronized (competitors) {
			if (competitors.containsKey(competitor.getId())) {
				Competitor c = competitors.get(competitor.getId());
				c.copy((Competitor) competitor);
				return c;
			} else {
				competitors.put(competitor.getId(), (Competitor) competitor);
			}
			return (Competitor) competitor;
		}
	}

	/**
	 * Same merge rule as addEvent; route lookups in readControlRoute rely on controls having
	 * passed through here first.
	 */
	private Control addControl(IControl control) {
		synchronized (controls) {
			if (controls.containsKey(control.getId())) {
				Control c = controls.get(control.getId());
				c.copy((Control) control);
				return c;
			} else {
				controls.put(control.getId(), (Control) control);
			}
			return (Control) control;
		}
	}

	private CompetitorClass addCompetitorClass(ICompetitorClass competitorClass) {
		synchronized (competitorClasses) {
			if (competitorClasses.containsKey(competitorClass.getId())) {
				CompetitorClass cc = competitorClasses.get(competitorClass.getId());
				cc.copy((CompetitorClass) competitorClass);
				return cc;
			} else {
				competitorClasses.put(competitorClass.getId(), (CompetitorClass) competitorClass);
			}
			return (CompetitorClass) competitorClass;
		}
	}

	/**
	 * Same merge rule as addEvent. It shares the routes map with mergeRoute, so control routes and
	 * path routes with the same UUID become one object.
	 */
	private ControlRoute addRoute(IRoute route) {
		synchronized (routes) {
			if (routes.containsKey(route.getId())) {
				ControlRoute r = routes.get(route.getId());
				r.copy((ControlRoute) route);
				return r;
			} else {
				routes.put(route.getId(), (ControlRoute) route);
			}
			return (ControlRoute) route;
		}
	}

	/**
	 * Unlike addRoute, an existing route keeps all its other data and only takes the path's
	 * segments. A new UUID stores the path route itself, which the cast requires to be a
	 * ControlRoute.
	 */
	private ControlRoute mergeRoute(IPathRoute route) {
		synchronized (routes) {
			if (routes.containsKey(route.getId())) {
				ControlRoute r = routes.get(route.getId());
				r.setSegments(route.getSegments());
				return r;
			} else {
				routes.put(route.getId(), (ControlRoute) route);
			}
			return (ControlRoute) route;
		}
	}

	/**
	 * Same merge rule as addEvent for race series; readParameters looks the race's series up in
	 * this cache.
	 */
	private RaceSerie addRaceSerie(IRaceSerie raceSerie) {
		synchronized (raceSeries) {
			if (raceSeries.containsKey(raceSerie.getId())) {
				RaceSerie serie = raceSeries.get(raceSerie.getId());
				serie.copy((RaceSerie) raceSerie);
				return serie;
			} else {
				raceSeries.put(raceSerie.getId(), (RaceSerie) raceSerie);
			}
			return (RaceSerie) raceSerie;
		}
	}

	/**
	 * Same merge rule as addEvent; readTeams passes the returned instance to its competitors.
	 */
	private Team addTeam(ITeam team) {
		synchronized (teams) {
			if (teams.containsKey(team.getId())) {
				Team t = teams.get(team.getId());
				t.copy((Team) team);
				return t;
			} else {
				teams.put(team.getId(), (Team) team);
			}
			return (Team) team;
		}
	}

}

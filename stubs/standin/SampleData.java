// Stand-in for the race maker's published data: writes the sample events, clubs, races, details and images.
package standin;

import com.gallato.model.lib.api.event.EventType;
import com.google.gson.GsonBuilder;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * The sample data, with times relative to the start: the event "Fjord Week" (a live sailing race running now, a
 * route race replay from yesterday, a sailing race whose map is published in an hour, a hidden test race, an
 * orienteering replay from two days ago, a sailing replay from yesterday with other boats), the
 * protected event "Members' Cup" (password {@link #PASSWORD}, its races JSON only with a token) and the club
 * "Fjord Sailing Club".
 * Times in the JSON are UTC, days "yyyy-MM-dd", instants "yyyy-MM-dd HH:mm:ss".
 */
public final class SampleData {

    public static final String ROOT = "https://www.racetracker.example";
    public static final String EVENTS_URL = ROOT + "/rest-api/events.json";
    public static final String CLUBS_URL = "https://clubs.example/rest-api/clubs.json";
    public static final String DETAILS_URL = "https://events-bucket.example/rest-api/events/%s.json";
    public static final String TOKEN_URL = ROOT + "/rest-api/token.json";
    public static final String SUBSCRIBER_SERVICE = ROOT + "/rest-api/mobile_subscriptions";
    /** The event manager host that the params files name ("host"); trac_api_past_races is formatted with it. */
    public static final String MAKER_HOST = "em.event.maker.example";
    public static final String PAST_RACES_URL = "https://" + MAKER_HOST + "/rest-api/%s/competitors/%s/races.json";
    public static final String MEDIA = "https://media.example";
    public static final String TILE_HOST = "tile.racetracker.example";
    public static final String TILE_PATH = "osm/tile.png";
    public static final String PASSWORDS = "passwords.properties";
    public static final String PASSWORD = "harbour";

    public static final String EVENT_DB = "event_fjordweek";
    public static final String PROTECTED_DB = "event_memberscup";
    public static final String CLUB_DB = "event_fjordclub";
    public static final UUID EVENT_ID = id("event " + EVENT_DB);
    public static final UUID PROTECTED_ID = id("event " + PROTECTED_DB);
    public static final UUID CLUB_ID = id("event " + CLUB_DB);
    /** The route race's tracking event (params EventID): a tracked event keeps the sport it was first read with. */
    public static final UUID TRAIL_EVENT_ID = id("event " + EVENT_DB + " trail");
    /** The orienteering race's tracking event, for the same reason. */
    public static final UUID FOREST_EVENT_ID = id("event " + EVENT_DB + " forest");

    /** The ports of the project's TCP data servers (live and stored), as JSONRacesReader names them. */
    public static final int LIVE_PORT = 4400;
    public static final int STORED_PORT = 4401;
    /** The port of the websocket data server ({@link RaceDataSocket}). */
    public static final int WS_PORT = 4402;
    private static final long MINUTE = 60_000L;
    private static final long DAY = 24 * 60 * MINUTE;

    /** One competitor of a race; rank is its planned place within its class. */
    public static final class Competitor {
        public final UUID id;
        public final String name;
        public final String shortName;
        public final String nationality;
        public final int classIndex;
        public final int rank;

        Competitor(String name, String shortName, String nationality, int classIndex, int rank) {
            this.id = id("competitor " + name);
            this.name = name;
            this.shortName = shortName;
            this.nationality = nationality;
            this.classIndex = classIndex;
            this.rank = rank;
        }
    }

    /** One race: sailing (a short windward-leeward course), or a route or orienteering race with controls. */
    public static final class Race {
        public final UUID id;
        public final String name;
        public final EventType type;
        public final boolean sailing;
        public final String visibility;
        public final long start;
        public final long end;
        public final Long mapPublication;
        public final String[] classes;
        public final List<Competitor> competitors;
        public final String database;
        public final UUID trackingEvent;

        Race(String name, String database, EventType type, String visibility, long start, long end,
                Long mapPublication, String[] classes, List<Competitor> competitors) {
            this.id = id("race " + name);
            this.name = name;
            this.database = database;
            this.type = type;
            this.sailing = type == EventType.SAILING;
            this.visibility = visibility;
            this.start = start;
            this.end = end;
            this.mapPublication = mapPublication;
            this.classes = classes;
            this.competitors = competitors;
            this.trackingEvent = sailing ? EVENT_ID : type == EventType.ROUTE_SPORT ? TRAIL_EVENT_ID : FOREST_EVENT_ID;
        }

        public UUID classId(int i) {
            return id("class " + name + " " + classes[i]);
        }

        public String paramsUrl() {
            return ROOT + "/events/" + database + "/" + id + ".txt";
        }
    }

    private SampleData() {
    }

    private static UUID id(String name) {
        return UUID.nameUUIDFromBytes(("standin " + name).getBytes(StandardCharsets.UTF_8));
    }

    /** The races of the sample data for a start at {@code now}. */
    public static List<Race> races(long now) {
        List<Competitor> boats = Arrays.asList(new Competitor("Aurora", "AUR", "NOR", 0, 1),
                new Competitor("Blue Heron", "BLH", "GBR", 0, 2), new Competitor("Cormorant", "COR", "DEN", 0, 3),
                new Competitor("Dolphin", "DOL", "GER", 0, 4));
        List<Competitor> runners = Arrays.asList(new Competitor("Anna Berg", "AB", "NOR", 0, 1),
                new Competitor("Maria Lund", "ML", "SWE", 0, 2), new Competitor("Jonas Vik", "JV", "NOR", 1, 1),
                new Competitor("Erik Dahl", "ED", "DEN", 1, 2), new Competitor("Peter Holm", "PH", "GER", 1, 3));
        List<Competitor> orienteers = Arrays.asList(new Competitor("Ola Nord", "ON", "NOR", 0, 1),
                new Competitor("Kari Skog", "KS", "NOR", 0, 2), new Competitor("Lena Falk", "LF", "SWE", 0, 3));
        List<Competitor> lasers = Arrays.asList(new Competitor("Gannet", "GAN", "SWE", 0, 1),
                new Competitor("Kittiwake", "KIT", "NOR", 0, 2), new Competitor("Puffin", "PUF", "FIN", 0, 3),
                new Competitor("Tern", "TER", "DEN", 0, 4), new Competitor("Eider", "EID", "POL", 0, 5));
        long minute = now / MINUTE * MINUTE;
        return Arrays.asList(
                new Race("Harbour Sprint", EVENT_DB, EventType.SAILING, "ONLINE", minute - 20 * MINUTE,
                        minute + 40 * MINUTE, null, new String[] {"Dragon"}, boats),
                new Race("Coastal Trail", EVENT_DB, EventType.ROUTE_SPORT, "REPLAY", minute - DAY - 60 * MINUTE,
                        minute - DAY, null, new String[] {"Women", "Men"}, runners),
                new Race("Harbour Sprint 2", EVENT_DB, EventType.SAILING, "UPCOMING", minute + 90 * MINUTE,
                        minute + 150 * MINUTE, minute + 60 * MINUTE, new String[] {"Dragon"}, boats),
                new Race("Jury Test", EVENT_DB, EventType.SAILING, "HIDDEN", minute - 180 * MINUTE,
                        minute - 120 * MINUTE, null, new String[] {"Dragon"}, boats),
                new Race("Forest Sprint", EVENT_DB, EventType.ORIENTEERING, "REPLAY", minute - 2 * DAY - 60 * MINUTE,
                        minute - 2 * DAY - 20 * MINUTE, null, new String[] {"Open"}, orienteers),
                new Race("Fjord Regatta", EVENT_DB, EventType.SAILING, "REPLAY", minute - DAY + 60 * MINUTE,
                        minute - DAY + 120 * MINUTE, null, new String[] {"Laser"}, lasers));
    }

    /**
     * Writes everything the server serves into {@code dir}, one folder per host, and answers the races' data (the
     * live race's data is served by the TCP servers as time passes).
     */
    static List<RaceFiles> write(File dir, long now) throws IOException {
        delete(dir);
        List<Race> races = races(now);
        List<Race> members = Arrays.asList(races.get(1));
        List<Race> club = Arrays.asList(races.get(0), races.get(1));
        String eventRaces = ROOT + "/events/" + EVENT_DB + "/races.json";
        String protectedRaces = ROOT + "/events/" + PROTECTED_DB + "/races.json";
        String clubRaces = ROOT + "/clubs/" + CLUB_DB + "/races.json";

        // the event began before its first race was tracked: its static controls stand from the event's start
        Map<String, Object> event = event(EVENT_ID, "Fjord Week", "Kiel", "Adventure & Multisport", EVENT_DB,
                now - 3 * DAY, now + DAY, eventRaces);
        Map<String, Object> locked = event(PROTECTED_ID, "Members' Cup", "Laboe", "Running", PROTECTED_DB, now - DAY,
                now - DAY, protectedRaces);
        locked.put("token_url", TOKEN_URL);
        Map<String, Object> clubEvent = event(CLUB_ID, "Fjord Sailing Club", "Kiel", "Sailing club", CLUB_DB,
                now - 30 * DAY, now + 300 * DAY, clubRaces);
        json(dir, EVENTS_URL, map("events", Arrays.asList(event, locked)));
        json(dir, CLUBS_URL, map("events", Arrays.asList(clubEvent)));

        json(dir, eventRaces, racesJson(event, races, true));
        json(dir, protectedRaces, racesJson(locked, members, false));
        json(dir, clubRaces, racesJson(clubEvent, club, false));
        Properties passwords = new Properties();
        passwords.setProperty(protectedRaces, PASSWORD);
        try (OutputStream out = new FileOutputStream(new File(dir, PASSWORDS))) {
            passwords.store(out, "password of each protected resource");
        }

        json(dir, String.format(DETAILS_URL, EVENT_ID), map("Event", details(event, eventRaces, "DE", null)));
        json(dir, String.format(DETAILS_URL, PROTECTED_ID),
                map("Event", details(locked, null, "DE", "covers/" + PROTECTED_DB + ".png")));
        json(dir, String.format(DETAILS_URL, CLUB_ID), map("Event", details(clubEvent, clubRaces, "DE", null)));

        List<RaceFiles> files = new ArrayList<>();
        for (Race r : races) {
            RaceFiles f = new RaceFiles(r);
            String base = ROOT + "/events/" + r.database + "/";
            String picture = r.sailing ? "pictures/" + r.competitors.get(0).id + ".png" : null;
            // named relative to the params file (only http: and file: names are taken as they are)
            String pathRoute = r.type != EventType.ROUTE_SPORT ? null : r.id + "-route.txt";
            if (pathRoute != null) {
                Files.write(file(dir, base + pathRoute).toPath(), f.pathRoute().getBytes(StandardCharsets.UTF_8));
            }
            String params;
            if ("REPLAY".equals(r.visibility)) {
                f.writeMtb(file(dir, base + r.id + ".mtb"), Long.MAX_VALUE);
                params = f.params(event, null, base + r.id + ".mtb", picture, pathRoute);
            } else {
                params = f.params(event, "tcp://" + URI.create(ROOT).getHost() + ":" + LIVE_PORT,
                        "tcp://" + URI.create(ROOT).getHost() + ":" + STORED_PORT, picture, pathRoute);
            }
            Files.write(file(dir, r.paramsUrl()).toPath(), params.getBytes(StandardCharsets.ISO_8859_1));
            if (picture != null) {
                png(dir, base + picture, new Color(0x90A4AE));
            }
            files.add(f);
        }
        pastRaces(dir, files);
        images(dir, races);
        return files;
    }

    private static Map<String, Object> event(UUID id, String name, String location, String type, String db, long start,
            long end, String racesUrl) {
        return map("id", id.toString(), "webId", id.toString(), "name", name, "location", location, "type", type,
                "database", db, "startTime", day(start), "endTime", day(end), "logo", "images/logos/" + db + ".png",
                "races_url", racesUrl);
    }

    private static Map<String, Object> racesJson(Map<String, Object> event, List<Race> races, boolean notifier) {
        Map<String, Object> info = map("id", event.get("id"), "name", event.get("name"), "database",
                event.get("database"), "starttime", event.get("startTime"), "endtime", event.get("endTime"), "type",
                event.get("type"), "enable_notifier", notifier, "notifier_client_name", "gallato", "subscriber_service",
                SUBSCRIBER_SERVICE);
        List<Object> list = new ArrayList<>();
        for (Race r : races) {
            List<Object> classes = new ArrayList<>();
            for (int i = 0; i < r.classes.length; i++) {
                classes.add(map("id", r.classId(i).toString(), "name", r.classes[i]));
            }
            Map<String, Object> race = map("id", r.id.toString(), "name", r.name, "params_url", r.paramsUrl(),
                    "url", ROOT + "/events/" + r.database + "/" + r.id, "visibility", r.visibility,
                    "expectedStartTime", time(r.start), "classes_list", classes);
            if (r.mapPublication != null) {
                race.put("map_publication_time", time(r.mapPublication));
            }
            list.add(race);
        }
        List<Object> banners = Arrays.asList(map("link", MEDIA + "/banners/sponsor-1.png"),
                map("link", MEDIA + "/banners/sponsor-2.png"));
        return map("event", info, "banners", banners, "races", list);
    }

    private static Map<String, Object> details(Map<String, Object> event, String racesUrl, String country,
            String cover) {
        Map<String, Object> d = map("id", event.get("id"), "database", event.get("database"), "EventName",
                event.get("name"), "SmallIcon", event.get("logo"), "EventTypeName", event.get("type"), "StartDate",
                event.get("startTime"), "EndDate", event.get("endTime"), "Country", country, "EventDestination",
                event.get("location"), "lat", "54.3833", "lon", "10.1833", "map_visibility", "1",
                "published_on_sap", "1", "HTMLContent", "Races on the fjord and along the coast.");
        if (racesUrl != null) {
            d.put("RaceLinkJson", racesUrl);
        }
        if (cover != null) {
            d.put("cover_image", cover);
        }
        return d;
    }

    /** Each competitor's finished races (the replays it took part in): rank and time behind the winner of its class. */
    private static void pastRaces(File dir, List<RaceFiles> files) throws IOException {
        Map<UUID, List<Object>> byCompetitor = new LinkedHashMap<>();
        Map<UUID, String> database = new LinkedHashMap<>();
        for (RaceFiles f : files) {
            Race r = f.race;
            for (Competitor c : r.competitors) {
                List<Object> list = byCompetitor.computeIfAbsent(c.id, k -> new ArrayList<>());
                database.put(c.id, r.database);
                if (!"REPLAY".equals(r.visibility)) {
                    continue;
                }
                List<Long> times = new ArrayList<>();
                for (Competitor o : r.competitors) {
                    if (o.classIndex == c.classIndex) {
                        times.add(f.finishTime(o));
                    }
                }
                Collections.sort(times);
                long own = f.finishTime(c);
                list.add(map("RaceName", r.name, "RaceDate", day(r.start), "Rank", times.indexOf(own) + 1,
                        "ClassSize", times.size(), "After", (own - times.get(0)) / 1000));
            }
        }
        for (Map.Entry<UUID, List<Object>> e : byCompetitor.entrySet()) {
            json(dir, String.format(PAST_RACES_URL, database.get(e.getKey()), e.getKey()), map("races", e.getValue()));
        }
    }

    /** Plain solid placeholders: logos, cover, banners, flags, a map tile. */
    private static void images(File dir, List<Race> races) throws IOException {
        png(dir, ROOT + "/images/logos/" + EVENT_DB + ".png", new Color(0x1565C0));
        png(dir, ROOT + "/images/logos/" + PROTECTED_DB + ".png", new Color(0xC62828));
        png(dir, ROOT + "/images/logos/" + CLUB_DB + ".png", new Color(0x2E7D32));
        png(dir, MEDIA + "/covers/" + PROTECTED_DB + ".png", new Color(0x4E342E));
        png(dir, MEDIA + "/banners/sponsor-1.png", new Color(0xF9A825));
        png(dir, MEDIA + "/banners/sponsor-2.png", new Color(0x6A1B9A));
        png(dir, "http://" + TILE_HOST + "/" + TILE_PATH, new Color(0xAAD3DF));
        svg(dir, MEDIA + "/viewer/images/flags-svg-4x3/DE.svg", 4, 3, "#FFCE00");
        for (Race r : races) {
            for (Competitor c : r.competitors) {
                String colour = String.format("#%06X", 0xFFFFFF & c.nationality.hashCode() * 2654435761L);
                svg(dir, "https://cdn.maker.example/viewer/images/flags-svg-1x1/" + c.nationality + ".svg", 1, 1,
                        colour);
                png(dir, "https://assets.example/viewer/images/flags-svg-1x1/" + c.nationality + ".png",
                        Color.decode(colour));
            }
        }
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        f.delete();
    }

    static File file(File dir, String url) {
        URI u = URI.create(url);
        File f = new File(new File(dir, u.getHost()), u.getPath());
        f.getParentFile().mkdirs();
        return f;
    }

    private static void json(File dir, String url, Object value) throws IOException {
        String text = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(value);
        Files.write(file(dir, url).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static void png(File dir, String url, Color colour) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, colour.getRGB());
            }
        }
        ImageIO.write(image, "png", file(dir, url));
    }

    private static void svg(File dir, String url, int w, int h, String colour) throws IOException {
        String text = String.format("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"%d\" height=\"%d\""
                + " viewBox=\"0 0 %d %d\"><rect width=\"%d\" height=\"%d\" fill=\"%s\"/></svg>",
                w * 120, h * 120, w, h, w, h, colour);
        Files.write(file(dir, url).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            m.put((String) keyValues[i], keyValues[i + 1]);
        }
        return m;
    }

    static String day(long t) {
        return format("yyyy-MM-dd", t);
    }

    static String time(long t) {
        return format("yyyy-MM-dd HH:mm:ss", t);
    }

    private static String format(String pattern, long t) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(t));
    }
}

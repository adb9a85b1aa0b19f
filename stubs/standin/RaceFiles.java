// Stand-in for the race maker's tracking data: each sample race's course, tracks, params file and MTB race data.
package standin;

import com.gallato.dataflow.lib.api.data.ControlPosition;
import com.gallato.dataflow.lib.api.data.DataCompetitorPositionRaw;
import com.gallato.dataflow.lib.api.data.DataCompetitorPositionSnapped;
import com.gallato.dataflow.lib.api.data.DataControlsPassed;
import com.gallato.dataflow.lib.api.data.DataHelper;
import com.gallato.dataflow.lib.api.data.DataLatestBytes;
import com.gallato.dataflow.lib.api.data.DataRoute;
import com.gallato.dataflow.lib.api.data.DataSequenceTimeBytes;
import com.gallato.dataflow.lib.api.data.DataStartStopTimes;
import com.gallato.dataflow.lib.api.data.IData;
import com.gallato.dataflow.lib.api.data.IDataLatest;
import com.gallato.dataflow.lib.api.data.IDataSequenceTime;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.dataflow.lib.prov.stored.mtb.stream.BlockIO;
import com.gallato.dataflow.lib.prov.stored.mtb.stream.LatestDataBlock;
import com.gallato.dataflow.lib.prov.stored.mtb.stream.SequenceDataBlock;
import com.gallato.model.lib.api.event.EventType;
import com.gallato.model.lib.impl.data.Position;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The data of one race: static marks, one route, and for each competitor a track sampled every 5 s from the tracking
 * start to its end, with the times it passed each control. Boats sail a windward-leeward course (zigzag upwind),
 * runners run straight from control to control; the faster a competitor, the better its planned rank.
 */
final class RaceFiles {

    /**
     * Record type numbers. positions() picks 18 or 19 by event type, and latest() pairs a type
     * with this race's id.
     */
    static final int POSITIONS_SAILING = 18;
    static final int POSITIONS_SNAPPED = 19;
    static final int CONTROL_POSITIONS = 20;
    static final int PASSINGS = 34;
    static final int ROUTE = 35;
    static final int START_STOP = 36;

    private static final long SECOND = 1000L;
    private static final long MINUTE = 60 * SECOND;
    /**
     * Span of one MTB sequence block in writeMtb. Windows are counted from trackingStart, 600 000
     * ms each.
     */
    private static final long BLOCK = 10 * MINUTE;
    /**
     * Flat-earth conversion used by lat() and lon(). Longitude also divides by cos(lat0): at 54.46
     * that is about 0.58, so 100 m east is about 0.00155 degrees, against 0.0009 degrees for 100 m
     * north.
     */
    private static final double METRES_PER_DEGREE = 111_320.0;
    /**
     * Picked by competitor index modulo the length in params(), so the sixth competitor reuses the
     * first colour.
     */
    private static final String[] COLOURS = {"#D32F2F", "#1976D2", "#388E3C", "#F57C00", "#7B1FA2"};

    /** A control with one mark, or two (a line) when x2/y2 are set; metres east/north of the course origin. */
    static final class Control {
        final UUID id;
        final String name;
        final double x;
        final double y;
        /**
         * When x2 is non-null, y2 is read too (in cy, controlPositions and params), so the two
         * must be set or left null together.
         */
        final Double x2;
        final Double y2;

        Control(SampleData.Race race, String name, double x, double y, Double x2, Double y2) {
            // A name-based UUID from race and control name, so the same race yields the same
            // control ids on every run and in every file built from it.
            this.id = UUID.nameUUIDFromBytes(("standin control " + race.name + " " + name)
                    .getBytes(StandardCharsets.UTF_8));
            this.name = name;
            this.x = x;
            this.y = y;
            this.x2 = x2;
            this.y2 = y2;
        }

        /**
         * Centre used by the path-route file, the start location and the route lengths. For the
         * sailing start line (-80..80 on y = 0) it is 0.
         */
        double cx() {
            return x2 == null ? x : (x + x2) / 2;
        }

        double cy() {
            return y2 == null ? y : (y + y2) / 2;
        }
    }

    /** A point of a track: where the competitor is at a time, and how far along the route. */
    private static final class Key {
        final long t;
        final double x;
        final double y;
        /**
         * Metres travelled so far. Keys from stay() carry 0, and go() adds each leg's length.
         * sample() interpolates it into snapped fixes.
         */
        final double along;

        Key(long t, double x, double y, double along) {
            this.t = t;
            this.x = x;
            this.y = y;
            this.along = along;
        }
    }

    final SampleData.Race race;
    final long trackingStart;
    final long trackingEnd;
    final List<Control> controls = new ArrayList<>();
    final UUID routeId;
    private final double lat0;
    private final double lon0;
    /**
     * LinkedHashMap keeps competitor order, so within each 5 s step fixes are numbered in
     * race.competitors order.
     */
    private final Map<SampleData.Competitor, List<Key>> tracks = new LinkedHashMap<>();
    private final Map<SampleData.Competitor, List<DataControlsPassed.Entry>> passings = new LinkedHashMap<>();
    /**
     * Filled while each track is built, at the time of the last control passing; read through
     * finishTime().
     */
    private final Map<SampleData.Competitor, Long> finish = new LinkedHashMap<>();
    /** All fixes of all competitors, by sequence number (which follows time). */
    final List<IDataSequenceTime> fixes = new ArrayList<>();

    RaceFiles(SampleData.Race race) {
        this.race = race;
        this.routeId = UUID.nameUUIDFromBytes(("standin route " + race.name).getBytes(StandardCharsets.UTF_8));
        // Tracking opens 10 minutes before the gun for sailing and 5 for running, i.e. race.start
        // minus 600 000 or 300 000 ms.
        this.trackingStart = race.start - (race.sailing ? 10 : 5) * MINUTE;
        this.trackingEnd = race.end;
        if (race.sailing) {
            lat0 = 54.460;
            lon0 = 10.220;
            // Metres from the origin: a 160 m start line on y = 0, windward 3 km up, leeward 300 m
            // up, and a 100 m finish line at 1.5 km.
            controls.add(new Control(race, "Start", -80, 0, 80.0, 0.0));
            controls.add(new Control(race, "Windward", 0, 3000, null, null));
            controls.add(new Control(race, "Leeward", -100, 300, null, null));
            controls.add(new Control(race, "Finish", -50, 1500, 50.0, 1500.0));
        } else {
            lat0 = 54.405;
            lon0 = 10.225;
            controls.add(new Control(race, "Start", 0, 0, null, null));
            controls.add(new Control(race, "Lighthouse", 1200, 400, null, null));
            controls.add(new Control(race, "Harbour", 2400, 300, null, null));
            controls.add(new Control(race, "Beach", 3000, -800, null, null));
            controls.add(new Control(race, "Finish", 1500, -600, null, null));
        }
        for (SampleData.Competitor c : race.competitors) {
            // Building a Track also registers the competitor's passing list. All tracks must exist
            // before sample() reads them.
            tracks.put(c, race.sailing ? sail(c) : run(c));
        }
        sample();
    }

    /** Waits behind the start line, starts at the gun, zigzags upwind, runs downwind, and drifts past the finish. */
    private List<Key> sail(SampleData.Competitor c) {
        int i = race.competitors.indexOf(c);
        // Speed falls 3 % per rank. Rank 1 sails 3.0 m/s upwind and 3.8 m/s downwind; rank 3 sails
        // 0.94 of these, 2.82 and 3.572.
        double factor = 1 - 0.03 * (c.rank - 1);
        double upwind = 3.0 * factor;
        double downwind = 3.8 * factor;
        // Start spots lie 30 m apart from x = -45 by list index (-45, -15, 15, ...). side
        // alternates, so neighbours take opposite tacks.
        double x0 = -45 + 30 * i;
        double side = i % 2 == 0 ? 1 : -1;
        Track t = new Track(c);
        // Waits 40 m behind the line until 15 s before the gun, then covers the 40 m at 40/15 m/s.
        // The leg takes 15 000 ms, so the start passing falls on race.start.
        t.stay(x0, -40, trackingStart, race.start - 15 * SECOND);
        t.go(x0, 0, 40 / 15.0);
        t.pass(controls.get(0));
        Control windward = controls.get(1);
        Control leeward = controls.get(2);
        Control finishLine = controls.get(3);
        // Ten boards up to 10 m beside the windward mark, each turning point 150 m off the
        // straight line.
        t.zigzag(windward.x + 10 * side, windward.y, 10, 150 * side, upwind);
        t.pass(windward);
        // Downwind in two legs: to a point 120 m to the other side halfway down, then to 10 m
        // beside the leeward mark.
        t.go(windward.x - 120 * side, (windward.y + leeward.y) / 2, downwind);
        t.go(leeward.x + 10 * side, leeward.y, downwind);
        t.pass(leeward);
        // Four boards to the finish line, aiming 10 m apart by index around its centre (-15, -5,
        // 5, ...).
        t.zigzag(finishLine.cx() + 10 * i - 15, finishLine.cy(), 4, 120 * side, upwind);
        t.pass(finishLine);
        // Taken before the drift leg, so it is the moment of the finish passing.
        finish.put(c, t.time);
        // Drifts 60 m north at 1 m/s, adding 60 s of track after the finish.
        t.go(t.x, t.y + 60, 1.0);
        return t.keys;
    }

    /** Stands at the start, then runs from control to control. */
    private List<Key> run(SampleData.Competitor c) {
        // Class 0 runs 3.4 m/s and other classes 3.8 m/s, less 3 % per rank. Rank 2 in class 1
        // runs 3.8 × 0.97 = 3.686 m/s.
        double speed = (c.classIndex == 0 ? 3.4 : 3.8) * (1 - 0.03 * (c.rank - 1));
        Track t = new Track(c);
        Control start = controls.get(0);
        // Standing on the start until the gun puts the start passing exactly at race.start.
        t.stay(start.x, start.y, trackingStart, race.start);
        t.pass(start);
        // Straight legs in list order. Each passing gets the arrival time its leg computed.
        for (Control control : controls.subList(1, controls.size())) {
            t.go(control.x, control.y, speed);
            t.pass(control);
        }
        finish.put(c, t.time);
        return t.keys;
    }

    /** Builds a track leg by leg; the time advances by each leg's length over its speed. */
    private final class Track {
        final SampleData.Competitor competitor;
        final List<Key> keys = new ArrayList<>();
        double x;
        double y;
        /**
         * Clock in ms of the newest key. stay() sets it and go() advances it.
         */
        long time;
        double along;

        Track(SampleData.Competitor competitor) {
            this.competitor = competitor;
            passings.put(competitor, new ArrayList<>());
        }

        void stay(double px, double py, long from, long to) {
            x = px;
            y = py;
            keys.add(new Key(from, x, y, 0));
            // Two keys at the same point make sample() report speed 0 between them.
            keys.add(new Key(to, x, y, 0));
            time = to;
        }

        void go(double px, double py, double speed) {
            double length = Math.hypot(px - x, py - y);
            // Leg time is length over speed in ms, rounded. 100 m at 3 m/s adds 33 333 ms.
            time += Math.round(length / speed * 1000);
            along += length;
            x = px;
            y = py;
            keys.add(new Key(time, x, y, along));
        }

        void zigzag(double px, double py, int boards, double width, double speed) {
            // Saved before the loop, because go() moves x and y.
            double sx = x;
            double sy = y;
            for (int k = 1; k < boards; k++) {
                // For k = 1..boards-1 the turning point sits at fraction k/boards of the straight
                // line, shifted in x by +width on odd k and -width on even k. With boards = 4 the
                // shifts are +w, -w, +w at 1/4, 1/2 and 3/4. With boards of 1 or less the leg is a
                // single straight go.
                double f = k / (double) boards;
                go(sx + (px - sx) * f + (k % 2 == 1 ? width : -width), sy + (py - sy) * f, speed);
            }
            go(px, py, speed);
        }

        void pass(Control control) {
            // Uses the track's current time, so it must follow the go() that reaches the control.
            passings.get(competitor).add(new DataControlsPassed.Entry(control.id, time));
        }
    }

    /** Samples every track every 5 s; sequence numbers follow time. */
    private void sample() {
        // One counter for all competitors. With 3 competitors, trackingStart gives 1, 2, 3 and the
        // next step gives 4, 5, 6.
        long seq = 1;
        for (long t = trackingStart; t <= trackingEnd; t += 5 * SECOND) {
            for (Map.Entry<SampleData.Competitor, List<Key>> e : tracks.entrySet()) {
                List<Key> keys = e.getValue();
                // Finds the first key at or after t, stopping at the last key, so times past the
                // track's end use its final leg.
                int k = 1;
                while (k < keys.size() - 1 && keys.get(k).t < t) {
                    k++;
                }
                Key a = keys.get(k - 1);
                Key b = keys.get(k);
                // Clamped to 0..1. Keys at the same time give 1, the later key. Keys at 0 and 10
                // 000 ms with t = 2 500 give f = 0.25.
                double f = b.t > a.t ? Math.max(0, Math.min(1, (t - a.t) / (double) (b.t - a.t))) : 1;
                double x = a.x + (b.x - a.x) * f;
                double y = a.y + (b.y - a.y) * f;
                // Speed is only reported inside a leg that moves. Standing, or time past the last
                // key, gives 0.
                boolean moving = t >= a.t && t <= b.t && b.t > a.t && (a.x != b.x || a.y != b.y);
                // km/h, as IPosition carries it
                double speed = moving ? Math.hypot(b.x - a.x, b.y - a.y) / ((b.t - a.t) / 1000.0) * 3.6 : 0;
                // Degrees clockwise from north (atan2 of east over north), folded into 0..360. A
                // leg due east gives 90, and equal points give 0.
                double direction = (Math.toDegrees(Math.atan2(b.x - a.x, b.y - a.y)) + 360) % 360;
                // Passes longitude before latitude, with altitude 0.
                Position p = new Position(t, lon(x), lat(y), 0, direction, speed);
                UUID id = e.getKey().id;
                // Route-sport events get snapped fixes carrying the interpolated distance along;
                // others get raw fixes.
                fixes.add(race.type != EventType.ROUTE_SPORT ? new DataCompetitorPositionRaw(seq++, t, id, p)
                        : new DataCompetitorPositionSnapped(seq++, t, id, p, a.along + (b.along - a.along) * f));
            }
        }
    }

    private double lat(double y) {
        return lat0 + y / METRES_PER_DEGREE;
    }

    private double lon(double x) {
        return lon0 + x / (METRES_PER_DEGREE * Math.cos(Math.toRadians(lat0)));
    }

    /** The time the competitor passes the finish. */
    Long finishTime(SampleData.Competitor c) {
        return finish.get(c);
    }

    TypeDescriptor positions() {
        // Built without the race id, unlike latest().
        return new TypeDescriptor(race.trackingEvent,
                race.type != EventType.ROUTE_SPORT ? POSITIONS_SAILING : POSITIONS_SNAPPED);
    }

    TypeDescriptor latest(int type) {
        return new TypeDescriptor(race.trackingEvent, race.id, type);
    }

    /** Each competitor's passings up to the time, as its latest record (none before its first passing). */
    List<IDataLatest> passingsAt(long time) {
        List<IDataLatest> list = new ArrayList<>();
        for (Map.Entry<SampleData.Competitor, List<DataControlsPassed.Entry>> e : passings.entrySet()) {
            List<DataControlsPassed.Entry> done = new ArrayList<>();
            for (DataControlsPassed.Entry entry : e.getValue()) {
                if (entry.getTimestamp() <= time) {
                    done.add(entry);
                }
            }
            if (!done.isEmpty()) {
                list.add(new DataControlsPassed(e.getKey().id, done.get(done.size() - 1).getTimestamp(), done));
            }
        }
        return list;
    }

    /** Each mark's position as laid for the start (point 0, and 1 for a line), by sequence number. */
    List<IData> controlPositions() {
        // Numbered across all marks: a single mark adds one record and a line adds two. The
        // sailing course gives 6 records and the running course 5.
        List<IData> list = new ArrayList<>();
        for (Control c : controls) {
            list.add(new ControlPosition(list.size() + 1, race.start, c.id, 0,
                    new Position(race.start, lon(c.x), lat(c.y), 0, 0, 0)));
            if (c.x2 != null) {
                list.add(new ControlPosition(list.size() + 1, race.start, c.id, 1,
                        new Position(race.start, lon(c.x2), lat(c.y2), 0, 0, 0)));
            }
        }
        return list;
    }

    /** Each competitor's passings after each passing, in time order; the sequence number is the place in the list. */
    List<IData> passingRecords() {
        // A competitor with three passings adds records of 1, 2 and 3 entries. The stable sort
        // interleaves competitors by time, and ties keep competitor order.
        List<DataControlsPassed> list = new ArrayList<>();
        for (Map.Entry<SampleData.Competitor, List<DataControlsPassed.Entry>> e : passings.entrySet()) {
            for (int i = 1; i <= e.getValue().size(); i++) {
                list.add(new DataControlsPassed(e.getKey().id, e.getValue().get(i - 1).getTimestamp(),
                        new ArrayList<>(e.getValue().subList(0, i))));
            }
        }
        list.sort(Comparator.comparingLong(DataControlsPassed::getTimestamp));
        // Copied to widen the element type to IData.
        return new ArrayList<>(list);
    }

    DataStartStopTimes startStop() {
        return new DataStartStopTimes(trackingStart, trackingStart, trackingEnd);
    }

    DataRoute route() {
        List<UUID> ids = new ArrayList<>();
        for (Control control : controls) {
            ids.add(control.id);
        }
        // Control ids in course order, stamped at tracking start.
        return new DataRoute(routeId, trackingStart, ids);
    }

    /**
     * Writes the race data recorded up to the time as MTB: the fixes in blocks of 10 minutes, then the latest
     * passings, tracking times and route. Written to a side file first, then moved, so readers never see half a file.
     */
    void writeMtb(File file, long upTo) throws IOException {
        File part = new File(file.getPath() + ".part");
        // getParentFile() is null for a bare file name, so the path must name a directory.
        file.getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(part)))) {
            List<DataSequenceTimeBytes> block = new ArrayList<>();
            // The first block holds fixes before trackingStart + 600 000 ms.
            long blockEnd = trackingStart + BLOCK;
            long first = 1;
            for (IDataSequenceTime d : fixes) {
                // fixes are in time order, so the first fix after upTo ends the loop.
                if (d.getTime() > upTo) {
                    break;
                }
                DataSequenceTimeBytes fix = bytes(d);
                // A fix at or past the window end closes the block with sequences first to its own
                // minus one, then opens the next window. The window advances once per fix, which
                // covers the gap because fixes come every 5 s.
                if (fix.getTime() >= blockEnd) {
                    BlockIO.writeBlock(out, new SequenceDataBlock(positions(), first, fix.getSequence() - 1, block));
                    first = fix.getSequence();
                    block = new ArrayList<>();
                    blockEnd += BLOCK;
                }
                block.add(fix);
            }
            // With upTo before trackingStart there are no fixes, and no sequence block is written.
            if (!block.isEmpty()) {
                long last = block.get(block.size() - 1).getSequence();
                BlockIO.writeBlock(out, new SequenceDataBlock(positions(), first, last, block));
            }
            List<DataLatestBytes> passed = new ArrayList<>();
            for (IDataLatest p : passingsAt(upTo)) {
                passed.add(p.getDataLatestBytes());
            }
            // Written only once someone has passed a control; the start/stop and route blocks are
            // always written.
            if (!passed.isEmpty()) {
                BlockIO.writeBlock(out, new LatestDataBlock(latest(PASSINGS), passed));
            }
            BlockIO.writeBlock(out, new LatestDataBlock(latest(START_STOP),
                    Collections.singletonList(startStop().getDataLatestBytes())));
            BlockIO.writeBlock(out, new LatestDataBlock(latest(ROUTE),
                    Collections.singletonList(route().getDataLatestBytes())));
        }
        // ATOMIC_MOVE throws AtomicMoveNotSupportedException on file systems that cannot move
        // atomically.
        Files.move(part.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                java.nio.file.StandardCopyOption.ATOMIC_MOVE);
    }

    static DataSequenceTimeBytes bytes(IData d) {
        // Serialises the record and wraps the whole array, as writeMtb and RaceDataSocket need
        // them.
        byte[] b = DataHelper.dataToBytes(d);
        return new DataSequenceTimeBytes(ByteBuffer.wrap(b), b.length);
    }

    /** The path-route file (PathRouteFactory's format) of the route: the course through the controls' centres. */
    String pathRoute() {
        // A header line with the route id and name, then one "lon,lat" line per control centre.
        StringBuilder p = new StringBuilder("route," + routeId + "," + race.name + " course\n");
        for (Control c : controls) {
            p.append(lon(c.cx())).append(',').append(lat(c.cy())).append('\n');
        }
        return p.toString();
    }

    /** The params file ("key:value" lines) that EventFactory, EventData, ApiTimer and the map read. */
    String params(Map<String, Object> event, String liveUri, String storedUri, String picture, String pathRoute) {
        StringBuilder p = new StringBuilder();
        line(p, "EventID", race.trackingEvent);
        line(p, "EventName", event.get("name"));
        line(p, "EventType", race.type.getUUID());
        // The event map's dates with fixed day-start and day-end clock times appended.
        line(p, "EventStartTime", event.get("startTime") + " 00:00:00");
        line(p, "EventEndTime", event.get("endTime") + " 23:59:59");
        line(p, "RaceID", race.id);
        line(p, "RaceName", race.name);
        line(p, "RaceStartTime", SampleData.time(race.start));
        line(p, "RaceEndTime", SampleData.time(race.end));
        line(p, "RaceTrackingStartTime", SampleData.time(trackingStart));
        line(p, "RaceTrackingEndTime", SampleData.time(trackingEnd));
        // Integer division, so a race of 95.5 minutes gives 95.
        line(p, "RaceDurationMin", (race.end - race.start) / MINUTE);
        line(p, "TimeZone", 1);
        line(p, "LiveDelaySecs", 10);
        line(p, "FramesPerSecond", 5);
        line(p, "replayspeedup", 10);
        // With a live URI the race plays live; without one the params ask for a replay.
        if (liveUri != null) {
            line(p, "live-uri", liveUri);
        } else {
            line(p, "StartReplay", 1);
        }
        line(p, "stored-uri", storedUri);
        line(p, "isMobileApp", 1);
        line(p, "host", "http://" + SampleData.MAKER_HOST);
        line(p, "DefaultTailLength", 120);
        line(p, "CompMarkerTimeout", 120);
        line(p, "CompMarkerDeadTimeout", 900);
        line(p, "DefaultSpeedUnits", race.sailing ? "Knots" : "KmH");
        line(p, "MetersPerPixelMin", 0.25);
        line(p, "MetersPerPixelMax", 8);
        if (race.sailing) {
            line(p, "Marker1Length", 9);
            line(p, "WindEstimator", 1);
        }
        // Starts at 0, so the box always holds the origin. Only each control's first mark (x, y)
        // counts.
        double minX = 0, maxX = 0, minY = 0, maxY = 0;
        for (Control c : controls) {
            minX = Math.min(minX, c.x);
            maxX = Math.max(maxX, c.x);
            minY = Math.min(minY, c.y);
            maxY = Math.max(maxY, c.y);
        }
        line(p, "Startlocation", lon(controls.get(0).cx()) + "," + lat(controls.get(0).cy()));
        // Padded by 300 m on every side, written as the north-west corner and then the south-east
        // corner.
        line(p, "Minimapgeorect",
                lon(minX - 300) + "," + lat(maxY + 300) + "," + lon(maxX + 300) + "," + lat(minY - 300));
        double along = 0;
        for (int i = 0; i < controls.size(); i++) {
            Control c = controls.get(i);
            String k = "ControlPoint" + (i + 1);
            // Centre-to-centre sums. Mark1M is the course length up to that control and
            // Route1Length the whole course. For the run, Start to Lighthouse gives hypot(1200,
            // 400) ≈ 1265.
            along += i == 0 ? 0 : Math.hypot(c.cx() - controls.get(i - 1).cx(), c.cy() - controls.get(i - 1).cy());
            line(p, k + "UUID", c.id);
            line(p, k + "Name", c.name);
            // First two characters; a name shorter than two would throw
            // StringIndexOutOfBoundsException.
            line(p, k + "ShortName", c.name.substring(0, 2));
            line(p, k + "HasTwoPoints", c.x2 == null ? 0 : 1);
            line(p, k + "Mark1Lat", lat(c.y));
            line(p, k + "Mark1Lon", lon(c.x));
            line(p, k + "Mark1Static", 1);
            if (!race.sailing) {
                line(p, k + "Mark1M", Math.round(along));
            }
            if (c.x2 != null) {
                line(p, k + "Mark2Lat", lat(c.y2));
                line(p, k + "Mark2Lon", lon(c.x2));
                line(p, k + "Mark2Static", 1);
            }
        }
        line(p, "Route1UUID", routeId);
        line(p, "Route1Description", race.name + " course");
        line(p, "Route1Length", Math.round(along));
        if (pathRoute != null) {
            line(p, "PathRouteFile", pathRoute);
        }
        for (int i = 0; i < controls.size(); i++) {
            line(p, "Route1ControlPoint" + (i + 1) + "UUID", controls.get(i).id);
        }
        for (int i = 0; i < race.classes.length; i++) {
            line(p, "Class" + (i + 1) + "UUID", race.classId(i));
            line(p, "Class" + (i + 1) + "Name", race.classes[i]);
        }
        for (int i = 0; i < race.competitors.size(); i++) {
            SampleData.Competitor c = race.competitors.get(i);
            String k = "Comp" + (i + 1);
            line(p, k + "UUID", c.id);
            line(p, k + "Name", c.name);
            line(p, k + "nameshort", c.shortName);
            line(p, k + "nationality", c.nationality);
            line(p, k + "color", COLOURS[i % COLOURS.length]);
            line(p, k + "ClassUUID", race.classId(c.classIndex));
            line(p, k + "RouteUUID", routeId);
            line(p, k + "description", (race.sailing ? "Skipper of " : "Runner ") + c.name);
            // Only the first competitor gets a picture, under its own id.
            if (i == 0 && picture != null) {
                line(p, k + "PictureUUID", c.id);
                line(p, "Image1UUID", c.id);
                line(p, "Image1Image", picture);
            }
        }
        return p.toString();
    }

    private static void line(StringBuilder p, String key, Object value) {
        // A null value prints as "null".
        p.append(key).append(':').append(value).append('\n');
    }
}

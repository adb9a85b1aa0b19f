/*
 * Builds the fixtures for one stored sailing race: a params file and the bytes of an MTB file
 * written with BlockIO. The params file names the event, two single-mark controls, one route and
 * two boats of one class. The MTB stream holds three sequence blocks of boat positions, one
 * control position block and one sensor data block. After those come latest-value blocks for
 * passings, two route versions, start and stop times, and a message. Callers can write the MTB
 * bytes to a stream or a file, or take them as an array. writeParams takes the stored URI so a
 * test can point the params at wherever it put the MTB file.
 */
package com.gallato.subscription.lib.impl;

import com.gallato.dataflow.lib.api.data.ControlPosition;
import com.gallato.dataflow.lib.api.data.DataCompetitorPositionRaw;
import com.gallato.dataflow.lib.api.data.DataControlsPassed;
import com.gallato.dataflow.lib.api.data.DataHelper;
import com.gallato.dataflow.lib.api.data.DataLatestMessage;
import com.gallato.dataflow.lib.api.data.DataRoute;
import com.gallato.dataflow.lib.api.data.DataSequenceTimeBytes;
import com.gallato.dataflow.lib.api.data.DataStartStopTimes;
import com.gallato.dataflow.lib.api.data.IData;
import com.gallato.dataflow.lib.api.data.IDataLatest;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.dataflow.lib.prov.stored.mtb.stream.BlockIO;
import com.gallato.dataflow.lib.prov.stored.mtb.stream.LatestDataBlock;
import com.gallato.dataflow.lib.prov.stored.mtb.stream.SequenceDataBlock;
import com.gallato.model.lib.api.event.EventType;
import com.gallato.model.lib.impl.data.Position;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * A small sailing race as the data servers store it: its params file and its MTB file, written
 * with the project's block writers. Two boats sail from 12:00 (T0); the route is first mark C1,
 * then C2 in the params and is reversed by the stored route.
 */
public class MtbRace {

	/**
	 * Fixed ids shared by the params file and the MTB blocks, so both describe the same event,
	 * controls, route and boats.
	 */
	public static final UUID EVENT = UUID.fromString("5e000000-0000-0000-0000-000000000001");
	public static final UUID RACE = UUID.fromString("5e000000-0000-0000-0000-000000000002");
	public static final UUID C1 = UUID.fromString("5e000000-0000-0000-0000-000000000003");
	public static final UUID C2 = UUID.fromString("5e000000-0000-0000-0000-000000000004");
	public static final UUID ROUTE = UUID.fromString("5e000000-0000-0000-0000-000000000005");
	public static final UUID CLASS = UUID.fromString("5e000000-0000-0000-0000-000000000006");
	public static final UUID B1 = UUID.fromString("5e000000-0000-0000-0000-000000000007");
	public static final UUID B2 = UUID.fromString("5e000000-0000-0000-0000-000000000008");

	/**
	 * POSITIONS, CONTROL_POSITIONS, CONTROL_SENSOR_DATA and MESSAGES carry only the event id;
	 * PASSINGS, ROUTES and TIMES also carry the race id.
	 */
	public static final TypeDescriptor POSITIONS = new TypeDescriptor(EVENT, 18);
	public static final TypeDescriptor CONTROL_POSITIONS = new TypeDescriptor(EVENT, 20);
	public static final TypeDescriptor CONTROL_SENSOR_DATA = new TypeDescriptor(EVENT, 24);
	public static final TypeDescriptor PASSINGS = new TypeDescriptor(EVENT, RACE, 34);
	public static final TypeDescriptor ROUTES = new TypeDescriptor(EVENT, RACE, 35);
	public static final TypeDescriptor TIMES = new TypeDescriptor(EVENT, RACE, 36);
	public static final TypeDescriptor MESSAGES = new TypeDescriptor(EVENT, 37);

	/** 2020-06-01 12:00 UTC, the race start */
	public static final long T0 = 1591012800000L;
	/**
	 * 600 000 ms before the start and 7 200 000 ms after it, matching the 11:50 and 14:00 in the
	 * params file.
	 */
	public static final long TRACKING_START = T0 - 600000L;
	public static final long TRACKING_END = T0 + 7200000L;
	/** Positions 1..30, ten per block; position s is sailed at T0 + s * 10 s */
	public static final int POSITION_COUNT = 30;
	/**
	 * Five minutes after the start; this is the time on the first route block written.
	 */
	public static final long ROUTE_CHANGE = T0 + 300000L;

	/**
	 * Writes race.txt into dir, replacing any earlier one, with the caller's stored URI in the
	 * stored-uri line.
	 */
	public static File writeParams(File dir, String storedUri) throws IOException {
		File file = new File(dir, "race.txt");
		Files.write(file.toPath(), String.join("\n", "EventID:" + EVENT, "EventName:Test Week",
				"EventType:" + EventType.SAILING.getUUID(), "EventStartTime:2020-06-01 00:00:00",
				"EventEndTime:2020-06-03 00:00:00", "RaceID:" + RACE, "RaceName:Race 1",
				"RaceStartTime:2020-06-01 12:00:00", "RaceTrackingStartTime:2020-06-01 11:50:00",
				"RaceTrackingEndTime:2020-06-01 14:00:00", "stored-uri:" + storedUri,
				"ControlPoint1UUID:" + C1, "ControlPoint1Name:Start", "ControlPoint1Mark1Lat:54.0",
				"ControlPoint1Mark1Lon:10.0", "ControlPoint2UUID:" + C2, "ControlPoint2Name:Windward",
				"ControlPoint2Mark1Lat:54.02", "ControlPoint2Mark1Lon:10.001", "Route1UUID:" + ROUTE,
				"Route1Description:Course A", "Route1ControlPoint1UUID:" + C1, "Route1ControlPoint2UUID:" + C2,
				"Class1UUID:" + CLASS, "Class1Name:Laser", "Comp1uuid:" + B1, "Comp1name:Anna Berg",
				"Comp1ClassUUID:" + CLASS, "Comp1RouteUUID:" + ROUTE, "Comp2uuid:" + B2, "Comp2name:Carl Dahl",
				"Comp2ClassUUID:" + CLASS, "Comp2RouteUUID:" + ROUTE).getBytes(StandardCharsets.ISO_8859_1));
		return file;
	}

	/** Position s: boat B1 for odd s, B2 for even s */
	public static DataCompetitorPositionRaw position(int s) {
		// For s = 7: time T0 + 70 000 ms, boat B1 because 7 is odd, and coordinate 10.0007; each
		// step adds 1e-4 to that coordinate.
		long time = T0 + s * 10000L;
		return new DataCompetitorPositionRaw(s, time, s % 2 == 1 ? B1 : B2,
				new Position(time, 10.0 + s * 1e-4, 54.0, 0, 45, 3));
	}

	public static void writeMtb(DataOutputStream out) throws IOException {
		// first takes the values 1, 11 and 21, and each block holds sequence numbers first to
		// first + 9, so the three blocks cover 1 to 30 with no gap or overlap.
		for (int first = 1; first <= POSITION_COUNT; first += 10) {
			List<DataSequenceTimeBytes> positions = new ArrayList<DataSequenceTimeBytes>();
			for (int s = first; s < first + 10; s++) {
				positions.add(sequenceBytes(position(s)));
			}
			BlockIO.writeBlock(out, new SequenceDataBlock(POSITIONS, first, first + 9, positions));
		}
		// One control position for C2 with sequence 1, stamped a minute after T0, while its
		// Position carries T0 itself.
		BlockIO.writeBlock(out, new SequenceDataBlock(CONTROL_POSITIONS, 1, 1, Collections.singletonList(
				sequenceBytes(new ControlPosition(1, T0 + 60000L, C2, 0, new Position(T0, 10.005, 54.03, 0, 0, 0))))));
		// sensor data of the second mark of C1: source id, index 1, sensor type 7, three payload bytes
		ByteBuffer sensor = ByteBuffer.allocate(27);
		sensor.putLong(C1.getMostSignificantBits()).putLong(C1.getLeastSignificantBits()).putInt(1).putInt(7)
				.put(new byte[] { 1, 2, 3 });
		// The raw bytes go in directly, with sequence 1 at T0 + 30 000 ms, without passing through
		// DataHelper.
		BlockIO.writeBlock(out, new SequenceDataBlock(CONTROL_SENSOR_DATA, 1, 1,
				Collections.singletonList(new DataSequenceTimeBytes(1, T0 + 30000L, sensor.array()))));
		// B1 passes C1 two minutes after the start.
		BlockIO.writeBlock(out, latestBlock(PASSINGS, new DataControlsPassed(B1, T0 + 120000L,
				Collections.singletonList(new DataControlsPassed.Entry(C1, T0 + 120000L)))));
		// the route changes twice; the newer value is the one that counts
		BlockIO.writeBlock(out, latestBlock(ROUTES, new DataRoute(ROUTE, ROUTE_CHANGE, Arrays.asList(C2, C1))));
		BlockIO.writeBlock(out, latestBlock(ROUTES, new DataRoute(ROUTE, T0 + 100000L, Arrays.asList(C1))));
		// The race start is T0, and the tracking bounds match the params file.
		BlockIO.writeBlock(out, latestBlock(TIMES, new DataStartStopTimes(T0, TRACKING_START, TRACKING_END)));
		BlockIO.writeBlock(out, latestBlock(MESSAGES,
				new DataLatestMessage(0, RACE, UUID.fromString("5b0e1c2a-7d44-4c1e-9a61-3f2d8e6b7c10"), T0 + 200000L, "Postponed", null)));
	}

	/**
	 * Writes the whole MTB stream to the file, replacing its content.
	 */
	public static void writeMtb(File file) throws IOException {
		Files.write(file.toPath(), mtbBytes());
	}

	/**
	 * DataOutputStream has no buffer of its own, so toByteArray sees every byte without a flush.
	 */
	public static byte[] mtbBytes() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		writeMtb(new DataOutputStream(bytes));
		return bytes.toByteArray();
	}

	/**
	 * Wraps the bytes of one latest value as a single-entry latest block.
	 */
	private static LatestDataBlock latestBlock(TypeDescriptor descriptor, IDataLatest data) {
		return new LatestDataBlock(descriptor, Collections.singletonList(data.getDataLatestBytes()));
	}

	/**
	 * Encodes the data with DataHelper and wraps the bytes together with their length.
	 */
	public static DataSequenceTimeBytes sequenceBytes(IData data) {
		byte[] bytes = DataHelper.dataToBytes(data);
		return new DataSequenceTimeBytes(ByteBuffer.wrap(bytes), bytes.length);
	}
}

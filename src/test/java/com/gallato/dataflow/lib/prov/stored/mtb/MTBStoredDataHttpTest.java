/*
 * Serves MTB bytes from an in-process HttpServer on loopback and reads them through both providers
 * that the data provider factory makes for an http URL. The first test asks the stored provider
 * for sequence intervals in a time window, for sequence data and for latest values. Each callback
 * stores its result in a one-element array that is read right after the call, so the asserts
 * require the callback to run before the call returns. The second test puts an unknown block ahead
 * of the race, serves the bytes chunked and collects the async reader's callbacks as strings.
 */
package com.gallato.dataflow.lib.prov.stored.mtb;

import static com.gallato.subscription.lib.impl.MtbRace.POSITIONS;
import static com.gallato.subscription.lib.impl.MtbRace.ROUTES;
import static com.gallato.subscription.lib.impl.MtbRace.T0;
import static com.gallato.subscription.lib.impl.MtbRace.TIMES;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gallato.dataflow.lib.api.DataflowLocator;
import com.gallato.dataflow.lib.api.data.DataLatestBytes;
import com.gallato.dataflow.lib.api.data.DataRoute;
import com.gallato.dataflow.lib.api.data.DataSequenceTimeBytes;
import com.gallato.dataflow.lib.api.data.DataStartStopTimes;
import com.gallato.dataflow.lib.api.stored.IDataProviderCallback;
import com.gallato.dataflow.lib.api.stored.IStoredDataProvider;
import com.gallato.dataflow.lib.api.stored.LatestDataResult;
import com.gallato.dataflow.lib.api.stored.SequenceDataResult;
import com.gallato.dataflow.lib.api.stored.SequenceNumberResult;
import com.gallato.subscription.lib.impl.MtbRace;
import com.gallato.util.lib.api.IntIntervals;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An MTB file served over http, read by the providers the data provider factory makes for its
 * URL: the stored provider the type controllers ask, and the streaming reader.
 */
public class MTBStoredDataHttpTest {

	private HttpServer server;

	@After
	public void tearDown() {
		// server is set by serve, which each test calls once, so every test has a server to stop.
		server.stop(0);
	}

	/**
	 * Serves the bytes at /race.mtb, with their length or, if chunked, without.
	 */
	private URI serve(final byte[] bytes, final boolean chunked) throws Exception {
		// Port 0 lets the system pick a free port, which is read back for the URI.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/race.mtb", exchange -> {
			// In the JDK HttpServer a response length of 0 selects chunked encoding, so the reader
			// gets no Content-Length; a positive length is sent as the header.
			exchange.sendResponseHeaders(200, chunked ? 0 : bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		return new URI("http://127.0.0.1:" + server.getAddress().getPort() + "/race.mtb");
	}

	@Test
	public void timeWindowAndLatestValuesAsTheControllersAskForThem() throws Exception {
		IStoredDataProvider provider = DataflowLocator.getDataProviderFactory()
				.createStoredDataProvider(serve(MtbRace.mtbBytes(), false), null, null, "test");
		// A lambda can only capture effectively final variables, so each callback writes its
		// result into this array.
		final Object[] result = new Object[1];

		// a window inside the second block of positions (11..20) gives that block's sequences
		provider.getSequenceInterval(POSITIONS, T0 + 125000L, T0 + 155000L, r -> result[0] = r);
		// The cast works only if the callback already ran, so the provider must answer
		// synchronously.
		SequenceNumberResult numbers = (SequenceNumberResult) result[0];
		assertEquals(11, numbers.sequenceInterval.getFirst());
		assertEquals(20, numbers.sequenceInterval.getLast());
		assertTrue(numbers.done());
		// a window with no data gives an empty interval
		provider.getSequenceInterval(POSITIONS, T0 + 3600000L, T0 + 7200000L, r -> result[0] = r);
		numbers = (SequenceNumberResult) result[0];
		// The interval is wrapped in IntIntervals to ask whether it is empty.
		assertTrue(new IntIntervals(numbers.sequenceInterval).isEmpty());

		// The range 15..24 reaches past the end of the block 11..20, yet the result must hold all
		// ten sequences.
		provider.getSequenceData(POSITIONS, new IntIntervals(15, 24), null, 8192, r -> result[0] = r);
		SequenceDataResult data = (SequenceDataResult) result[0];
		assertTrue(data.done());
		assertEquals(new IntIntervals(15, 24), data.intervals);
		List<Long> sequences = new ArrayList<Long>();
		for (DataSequenceTimeBytes d : data.data) {
			sequences.add(d.getSequence());
		}
		// The data may come in any order, so it is sorted in natural order before the compare.
		sequences.sort(null);
		assertEquals(Arrays.asList(15L, 16L, 17L, 18L, 19L, 20L, 21L, 22L, 23L, 24L), sequences);

		// the latest value of each identifier: the newer of the two routes
		provider.getLatestData(ROUTES, r -> result[0] = r);
		LatestDataResult routes = (LatestDataResult) result[0];
		// One entry only, so the older route with the same identifier is left out; the newer one
		// lists C2 before C1.
		assertEquals(1, routes.data.size());
		DataRoute route = new DataRoute(routes.data.iterator().next());
		assertEquals(MtbRace.ROUTE_CHANGE, route.getTimestamp());
		assertEquals(Arrays.asList(MtbRace.C2, MtbRace.C1), route.getControls());
		provider.getLatestData(TIMES, r -> result[0] = r);
		// The latest times value gives the tracking start and end.
		DataStartStopTimes times = new DataStartStopTimes(((LatestDataResult) result[0]).data.iterator().next());
		assertEquals(MtbRace.TRACKING_START, times.getStartTime());
		assertEquals(MtbRace.TRACKING_END, times.getStopTime());
	}

	@Test
	public void streamingReaderReadsAStreamOfUnknownLengthAndSkipsUnknownBlocks() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// a block of an id the reader does not know (size 4, id 9), then the race's blocks
		out.writeInt(4);
		out.writeInt(9);
		// These four bytes of -1 fill the block's stated size of 4, so the reader has to skip
		// exactly them to reach the race's blocks.
		out.writeInt(-1);
		MtbRace.writeMtb(out);
		final List<String> got = new ArrayList<String>();
		DataflowLocator.getDataProviderFactory().createDataProviderAsync(serve(bytes.toByteArray(), true), null, null,
				"test", new IDataProviderCallback() {
					@Override
					public void sequenceData(int type, DataSequenceTimeBytes data) {
						got.add(type + ":" + data.getSequence());
					}

					@Override
					public void latestData(int type, DataLatestBytes data) {
						got.add(type + ":" + data.getTimestamp());
					}

					@Override
					public void progress(float progress) {
						// Progress has to stay within 0 to 1 even though the stream's length is
						// unknown.
						assertTrue(progress >= 0 && progress <= 1);
					}

					@Override
					public void end() {
						got.add("end");
					}
				}).run();
		// run() is called on this thread, so got is complete here: one entry per position and
		// eight more, counting "end".
		assertEquals(MtbRace.POSITION_COUNT + 8, got.size());
		// The first entry is type 18 with sequence 1, so nothing was reported from the block with
		// id 9.
		assertEquals("18:1", got.get(0));
		// The stream ends with the latest values of types 36 and 37, stamped T0 and T0 + 200 s,
		// and then "end".
		assertArrayEquals(new String[] { "36:" + T0, "37:" + (T0 + 200000L), "end" },
				got.subList(got.size() - 3, got.size()).toArray());
	}
}

package com.gallato.dataflow.lib.prov.stored.tcp;

import com.gallato.asio.lib.api.Asio;
import com.gallato.asio.lib.api.IOService;
import com.gallato.dataflow.lib.api.DataflowLocator;
import com.gallato.dataflow.lib.api.data.DataControlsPassed;
import com.gallato.dataflow.lib.api.data.DataSequenceTimeBytes;
import com.gallato.dataflow.lib.api.data.DataStartStopTimes;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.dataflow.lib.api.stored.IStoredDataProvider;
import com.gallato.dataflow.lib.api.stored.LatestDataResult;
import com.gallato.dataflow.lib.api.stored.SequenceDataResult;
import com.gallato.dataflow.lib.api.stored.SequenceNumberResult;
import com.gallato.dataflow.lib.prov.Loopback;
import com.gallato.dataflow.lib.prov.stored.mtb.MTBStoredDataProvider;
import com.gallato.dataflow.lib.prov.stored.tcp.server.StoredDataServerTCP;
import com.gallato.subscription.lib.impl.MtbRace;
import com.gallato.util.lib.api.IntInterval;
import com.gallato.util.lib.api.IntIntervals;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import static com.gallato.dataflow.lib.prov.Loopback.next;
import static com.gallato.subscription.lib.impl.MtbRace.B1;
import static com.gallato.subscription.lib.impl.MtbRace.PASSINGS;
import static com.gallato.subscription.lib.impl.MtbRace.POSITIONS;
import static com.gallato.subscription.lib.impl.MtbRace.POSITION_COUNT;
import static com.gallato.subscription.lib.impl.MtbRace.TIMES;
import static com.gallato.subscription.lib.impl.MtbRace.TRACKING_END;
import static com.gallato.subscription.lib.impl.MtbRace.TRACKING_START;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StoredDataTCPTest {

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	private final IOService serverService = Loopback.runService("stored-server");
	private final IOService clientService = Loopback.runService("stored-client");

	@After
	public void tearDown() {
		Asio.cancel(clientService);
		Asio.cancel(serverService);
	}

	/** The positions of the race file, in order */
	public static List<DataSequenceTimeBytes> storedPositions() {
		// Sequence numbers run from 1 to POSITION_COUNT inclusive, the same interval the server
		// reports; each position is turned into the DataSequenceTimeBytes form the providers hand
		// back.
		final List<DataSequenceTimeBytes> list = new ArrayList<DataSequenceTimeBytes>();
		for (int s = 1; s <= POSITION_COUNT; s++) {
			list.add(MtbRace.sequenceBytes(MtbRace.position(s)));
		}
		return list;
	}

	/** Serves the race's MTB file on a free port; returns the port. */
	public static int serveRace(IOService service, File dir) throws Exception {
		final File mtb = new File(dir, "served.mtb");
		// The file is written afresh into the given folder on every call, so every test serves the
		// same race.
		MtbRace.writeMtb(mtb);
		final int port = Loopback.freePort();
		new StoredDataServerTCP(service, port, "stored-test", new MTBStoredDataProvider(mtb.toURI().toURL())).start();
		Loopback.settle(service);
		return port;
	}

	/** A stored provider for tcp://127.0.0.1:port, made as the program makes it. */
	private IStoredDataProvider client(int port) throws Exception {
		return DataflowLocator.getDataProviderFactory().createStoredDataProvider(
				new URI("tcp://127.0.0.1:" + port), clientService, "group", "tester");
	}

	/**
	 * Asks for the sequence numbers of the positions between TRACKING_START and TRACKING_END and
	 * blocks in next until the callback has answered.
	 */
	private static SequenceNumberResult interval(IStoredDataProvider stored) throws Exception {
		final BlockingQueue<SequenceNumberResult> result = new LinkedBlockingQueue<SequenceNumberResult>();
		stored.getSequenceInterval(POSITIONS, TRACKING_START, TRACKING_END, new IStoredDataProvider.ISequenceIntervalCallback() {
			public void setSequenceInterval(SequenceNumberResult r) { result.add(r); }
		});
		return next(result);
	}

	/**
	 * Same pattern as interval: one latest-data request for the given type, with the test thread
	 * blocked until its single answer arrives.
	 */
	private static LatestDataResult latest(IStoredDataProvider stored, TypeDescriptor td) throws Exception {
		final BlockingQueue<LatestDataResult> result = new LinkedBlockingQueue<LatestDataResult>();
		stored.getLatestData(td, new IStoredDataProvider.ILatestDataCallback() {
			public void setLatestData(LatestDataResult r) { result.add(r); }
		});
		return next(result);
	}

	@Test
	public void getRequestsAreAnsweredWithTheRaceData() throws Exception {
		final IStoredDataProvider stored = client(serveRace(serverService, folder.getRoot()));

		final SequenceNumberResult numbers = interval(stored);
		assertEquals(new IntInterval(1, POSITION_COUNT), numbers.sequenceInterval);

		final BlockingQueue<SequenceDataResult> data = new LinkedBlockingQueue<SequenceDataResult>();
		// The whole interval from the previous answer goes out in one call with a limit of 8192;
		// the test expects one answer that is done and holds every position.
		stored.getSequenceData(POSITIONS, new IntIntervals(numbers.sequenceInterval), null, 8192,
				new IStoredDataProvider.ISequenceDataCallback() {
					public void setSequenceData(SequenceDataResult r) { data.add(r); }
				});
		final SequenceDataResult positions = next(data);
		assertTrue(positions.done());
		assertEquals(storedPositions(), new ArrayList<Object>(positions.data));

		final LatestDataResult times = latest(stored, TIMES);
		assertEquals(1, times.data.size());
		// TIMES holds a single latest entry, and its stop time is the end of tracking.
		assertEquals(TRACKING_END, new DataStartStopTimes(times.data.iterator().next()).getStopTime());
		final LatestDataResult passings = latest(stored, PASSINGS);
		assertEquals(B1, new DataControlsPassed(passings.data.iterator().next()).getIdentifier());
	}

	@Test
	public void aFailedConnectionFailsTheRequestsItHolds() throws Exception {
		// A fresh free port has no listener, so the connection fails and both requests queued on
		// it must be answered with error() true.
		final IStoredDataProvider stored = client(Loopback.freePort());
		final BlockingQueue<Object> results = new LinkedBlockingQueue<Object>();
		stored.getSequenceInterval(POSITIONS, TRACKING_START, TRACKING_END, new IStoredDataProvider.ISequenceIntervalCallback() {
			public void setSequenceInterval(SequenceNumberResult r) { results.add(r.error()); }
		});
		stored.getLatestData(TIMES, new IStoredDataProvider.ILatestDataCallback() {
			public void setLatestData(LatestDataResult r) { results.add(r.error()); }
		});
		// There is one next call per request; both answers carry true, so their order does not
		// matter.
		assertEquals(true, next(results));
		assertEquals(true, next(results));
	}

	/**
	 * The record id holds reference numbers up to 1048575; the counter wraps there instead of
	 * failing the requests after it.
	 */
	@Test
	public void referenceNumbersWrapAtTheLimitOfTheRecordId() throws Exception {
		final IStoredDataProvider stored = client(serveRace(serverService, folder.getRoot()));
		// requestCounter is private to TCPStoredDataProvider; reflection moves it to just below
		// the limit instead of sending about a million requests.
		final Field counter = TCPStoredDataProvider.class.getDeclaredField("requestCounter");
		counter.setAccessible(true);
		counter.setInt(stored, 1048574);
		// Three requests from 1048574 onward cross 1048575 whether the counter is read before or
		// after it is incremented, so at least one runs on a wrapped number and must still get the
		// right interval.
		for (int i = 0; i < 3; i++) {
			assertEquals(new IntInterval(1, POSITION_COUNT), interval(stored).sequenceInterval);
		}
	}
}

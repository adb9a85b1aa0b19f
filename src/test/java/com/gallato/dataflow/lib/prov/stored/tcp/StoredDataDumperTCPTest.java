/*
 * Checks StoredDataDumper against a live TCP stored-data server. Each test serves the race file
 * through StoredDataTCPTest.serveRace, points a TCP stored provider at it and lets the dumper
 * write dump.mtb into the temporary folder. The first two tests read that file back with
 * MTBStoredDataProvider and compare it with the served positions and the tracking start. The third
 * test only requires the dump to end. The server's IOService lives for the whole test and is
 * cancelled in tearDown, while each dump creates a second IOService of its own for the dumper.
 */
package com.gallato.dataflow.lib.prov.stored.tcp;

import com.gallato.asio.lib.api.Asio;
import com.gallato.asio.lib.api.IOService;
import com.gallato.dataflow.lib.api.DataflowLocator;
import com.gallato.dataflow.lib.api.data.DataStartStopTimes;
import com.gallato.dataflow.lib.api.stored.IStoredDataProvider;
import com.gallato.dataflow.lib.api.stored.LatestDataResult;
import com.gallato.dataflow.lib.api.stored.SequenceDataResult;
import com.gallato.dataflow.lib.prov.Loopback;
import com.gallato.dataflow.lib.prov.stored.mtb.MTBStoredDataProvider;
import com.gallato.dataflow.lib.prov.stored.mtb.writer.FilteredTypeDescriptor;
import com.gallato.dataflow.lib.prov.stored.mtb.writer.StoredDataDumper;
import com.gallato.util.lib.api.IntIntervals;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import static com.gallato.dataflow.lib.prov.Loopback.next;
import static com.gallato.subscription.lib.impl.MtbRace.EVENT;
import static com.gallato.subscription.lib.impl.MtbRace.POSITIONS;
import static com.gallato.subscription.lib.impl.MtbRace.POSITION_COUNT;
import static com.gallato.subscription.lib.impl.MtbRace.RACE;
import static com.gallato.subscription.lib.impl.MtbRace.TIMES;
import static com.gallato.subscription.lib.impl.MtbRace.TRACKING_START;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class StoredDataDumperTCPTest {

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	/**
	 * JUnit makes a fresh instance for each test, so every test gets its own server service, and
	 * tearDown cancels it so no server outlives its test.
	 */
	private final IOService serverService = Loopback.runService("stored-server");

	@After
	public void tearDown() {
		Asio.cancel(serverService);
	}

	/**
	 * Dumps the served race, restricted to its tracking window when hasRestrictor, with the dumper
	 * running its own IOService as a dumping program would; fails if it has not ended after 20 s.
	 */
	private File dump(final boolean hasRestrictor, final List<FilteredTypeDescriptor> descriptors) throws Exception {
		final int port = StoredDataTCPTest.serveRace(serverService, folder.getRoot());
		final IOService service = new IOService();
		final IStoredDataProvider stored = DataflowLocator.getDataProviderFactory().createStoredDataProvider(
				new URI("tcp://127.0.0.1:" + port), service, "group", "dumper");
		final File out = new File(folder.getRoot(), "dump.mtb");
		// The thread ends when start returns, so isAlive after the bounded join tells whether the
		// dump finished within the 20 s.
		final Thread dumper = new Thread(new Runnable() {
			public void run() {
				StoredDataDumper.start(stored, service, out.getPath(), descriptors, 8, hasRestrictor);
			}
		});
		dumper.start();
		dumper.join(20000);
		assertFalse("the dumper is still waiting", dumper.isAlive());
		return out;
	}

	@Test
	public void dumpsTheRaceIntoAFileThatTheMtbProviderReadsBack() throws Exception {
		final File out = dump(true, Arrays.asList(new FilteredTypeDescriptor(EVENT, null, 18, null),
				new FilteredTypeDescriptor(EVENT, RACE, 36, null)));

		// Reading the written file with the file-based provider checks what the dumper stored, not
		// what the server sends.
		final MTBStoredDataProvider copy = new MTBStoredDataProvider(out.toURI().toURL());
		final BlockingQueue<Object> results = new LinkedBlockingQueue<Object>();
		// Each result's data is copied into an ArrayList so that assertEquals compares its
		// elements with the List that storedPositions builds.
		copy.getSequenceData(POSITIONS, new IntIntervals(1, POSITION_COUNT), null, 8192,
				new IStoredDataProvider.ISequenceDataCallback() {
					public void setSequenceData(SequenceDataResult r) { results.add(new ArrayList<Object>(r.data)); }
				});
		assertEquals(StoredDataTCPTest.storedPositions(), next(results));
		copy.getLatestData(TIMES, new IStoredDataProvider.ILatestDataCallback() {
			public void setLatestData(LatestDataResult r) {
				results.add(new DataStartStopTimes(r.data.iterator().next()).getStartTime());
			}
		});
		assertEquals(TRACKING_START, next(results));
	}

	/**
	 * Without a restrictor every position is dumped: the dumper waits for the fetch that setup
	 * has just scheduled.
	 */
	@Test
	public void withoutARestrictorTheWholeSequenceIsDumped() throws Exception {
		// This uses the same type-18 descriptor as the first test, but drops the type-36 one and
		// passes hasRestrictor false.
		final File out = dump(false, Arrays.asList(new FilteredTypeDescriptor(EVENT, null, 18, null)));

		final BlockingQueue<Object> results = new LinkedBlockingQueue<Object>();
		new MTBStoredDataProvider(out.toURI().toURL()).getSequenceData(POSITIONS, new IntIntervals(1, POSITION_COUNT),
				null, 8192, new IStoredDataProvider.ISequenceDataCallback() {
					public void setSequenceData(SequenceDataResult r) { results.add(new ArrayList<Object>(r.data)); }
				});
		assertEquals(StoredDataTCPTest.storedPositions(), next(results));
	}

	/**
	 * A race without a tracking window (type 36) ends the dump instead of waiting for it forever.
	 */
	@Test
	public void aRaceWithoutTrackingTimesEndsTheDump() throws Exception {
		// The random UUID names no served race, so the type-36 descriptor finds nothing; the test
		// passes as long as dump's own 20 s check does.
		dump(true, Arrays.asList(new FilteredTypeDescriptor(EVENT, null, 18, null),
				new FilteredTypeDescriptor(EVENT, UUID.randomUUID(), 36, null)));
	}
}

/*
 * Serves one race from two TCP servers that share one IO service, then subscribes to it with a
 * race subscriber. The stored server comes from StoredDataTCPTest.serveRace; the live server comes
 * from LiveDataServerTCP. The MTB params file names the stored server, and a live-uri line naming
 * the live server is appended to it. The Recorder turns each listener call into a string on a
 * queue. The test reads that queue up to the stored End event and counts the positions. It then
 * waits for the live server to register a position subscription, sends one newer position and
 * expects it to arrive.
 */
package com.gallato.dataflow.lib.prov;

import com.gallato.asio.lib.api.Asio;
import com.gallato.asio.lib.api.IOService;
import com.gallato.dataflow.lib.api.live.server.ISubscriptionInfo;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.dataflow.lib.prov.live.tcp.server.LiveDataServerTCP;
import com.gallato.dataflow.lib.prov.stored.tcp.StoredDataTCPTest;
import com.gallato.model.lib.api.ModelLocator;
import com.gallato.model.lib.api.data.IPosition;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.model.lib.api.event.IRaceCompetitor;
import com.gallato.subscription.lib.api.IRaceSubscriber;
import com.gallato.subscription.lib.api.SubscriptionLocator;
import com.gallato.subscription.lib.api.competitor.IPositionListener;
import com.gallato.subscription.lib.api.event.IConnectionStatusListener;
import com.gallato.subscription.lib.api.event.ILiveDataEvent;
import com.gallato.subscription.lib.api.event.IStoredDataEvent;
import com.gallato.subscription.lib.impl.MtbRace;
import com.gallato.util.lib.api.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import static com.gallato.dataflow.lib.prov.Loopback.next;
import static com.gallato.subscription.lib.impl.MtbRace.POSITIONS;
import static com.gallato.subscription.lib.impl.MtbRace.POSITION_COUNT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A race whose live-uri and stored-uri name TCP servers: the listeners that the MTB file feeds get
 * the stored data from the stored server, then what the live server is given.
 */
public class RaceSubscriberTCPTest {

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The service runs on its own thread from construction; tearDown cancels it after each test.
	 */
	private final IOService serverService = Loopback.runService("race-servers");

	@Before
	public void newModel() {
		// Clearing the event factory's cache makes the race be built anew from this test's params
		// file.
		ModelLocator.getEventFactory().deleteCache();
	}

	@After
	public void tearDown() {
		Asio.cancel(serverService);
	}

	@Test
	public void listenersGetTheStoredThenTheLiveRaceData() throws Exception {
		final int storedPort = StoredDataTCPTest.serveRace(serverService, folder.getRoot());
		final int livePort = Loopback.freePort();
		final LiveDataServerTCP live = new LiveDataServerTCP(serverService, livePort, "live-test",
				new Duration(10, Duration.Unit.SECONDS));
		final BlockingQueue<TypeDescriptor> subscribed = new LinkedBlockingQueue<TypeDescriptor>();
		// Added subscriptions are queued, so the test can send live data only after the client has
		// subscribed positions.
		live.addSubscriptionInfo(new ISubscriptionInfo() {
			public void addedSubscription(TypeDescriptor type, int objectHash) { subscribed.add(type); }
			public void removedSubscription(TypeDescriptor type, int objectHash) { }
			public void someSubscriptions(TypeDescriptor type) { }
			public void noSubscriptions(TypeDescriptor type) { }
		});
		live.start();
		// start only posts work to the service; settle waits until that work has run, so both
		// servers are up before the race connects.
		Loopback.settle(serverService);

		final File params = MtbRace.writeParams(folder.getRoot(), "tcp://127.0.0.1:" + storedPort);
		// The leading newline puts live-uri on a line of its own after the file's last line.
		Files.write(params.toPath(), ("\nlive-uri:tcp://127.0.0.1:" + livePort).getBytes(StandardCharsets.ISO_8859_1),
				StandardOpenOption.APPEND);
		final IRace race = ModelLocator.getEventFactory().createRace(params.toURI());
		final IRaceSubscriber subscriber = SubscriptionLocator.getSusbcriberFactory().createRaceSubscriber(race);
		final BlockingQueue<String> calls = new LinkedBlockingQueue<String>();
		final Recorder recorder = new Recorder(calls);
		subscriber.subscribeConnectionStatus(recorder);
		subscriber.subscribePositions(recorder);
		subscriber.start();
		final List<String> seen = new ArrayList<String>();
		try {
			String call;
			// next gives null after 10 s, so the loop ends on a time-out or on "end"; the assert
			// after it tells the two apart.
			while ((call = next(calls)) != null && !"end".equals(call)) {
				seen.add(call);
			}
			assertEquals("end", call);
			int positions = 0;
			// Only position calls are counted, and stored or live status calls are ignored; the
			// count must equal every position in the stored data.
			for (String stored : seen) {
				if (stored.startsWith("position ")) positions++;
			}
			assertEquals(POSITION_COUNT, positions);

			TypeDescriptor type;
			// This drains subscription events up to POSITIONS; a null means the live server never
			// saw it within 10 s.
			while ((type = next(subscribed)) != null && !POSITIONS.equals(type)) { }
			assertEquals(POSITIONS, type);
			// POSITION_COUNT + 1 lies beyond the stored positions, so receiving it shows that it
			// came over the live connection.
			live.send(POSITIONS, MtbRace.position(POSITION_COUNT + 1));
			// Status calls that arrive while waiting go into seen, which the last assert searches
			// for the live connection status.
			while ((call = next(calls)) != null && !call.startsWith("position ")) {
				seen.add(call);
			}
			assertEquals("position " + MtbRace.position(POSITION_COUNT + 1).getTime(), call);
			assertTrue(seen.toString(), seen.contains("live Connected"));
		} finally {
			// Stopping in finally ends the subscriber even when an assert fails.
			subscriber.stop();
		}
	}

	private static class Recorder implements IConnectionStatusListener, IPositionListener {
		private final BlockingQueue<String> calls;

		Recorder(BlockingQueue<String> calls) {
			this.calls = calls;
		}

		public void gotStoredDataEvent(IStoredDataEvent event) {
			// The End event becomes "end", the marker the read loop stops on.
			calls.add(event.getType() == IStoredDataEvent.Type.End ? "end" : "stored " + event.getType());
		}

		public void gotLiveDataEvent(ILiveDataEvent event) {
			calls.add("live " + event.getStatusType());
		}

		public void stopped(Object source) {
		}

		public void gotPosition(IRaceCompetitor raceCompetitor, IPosition position) {
			calls.add("position " + position.getTimestamp());
		}
	}
}

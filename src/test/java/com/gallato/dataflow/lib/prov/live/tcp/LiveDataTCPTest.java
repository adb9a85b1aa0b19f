package com.gallato.dataflow.lib.prov.live.tcp;

import com.gallato.asio.lib.api.Asio;
import com.gallato.asio.lib.api.IOService;
import com.gallato.dataflow.lib.api.DataflowLocator;
import com.gallato.dataflow.lib.api.data.DataControlsPassed;
import com.gallato.dataflow.lib.api.data.DataHelper;
import com.gallato.dataflow.lib.api.live.IConnectionListener;
import com.gallato.dataflow.lib.api.live.ILiveDataListener;
import com.gallato.dataflow.lib.api.live.ILiveDataProvider;
import com.gallato.dataflow.lib.api.live.ITimeOfServer;
import com.gallato.dataflow.lib.api.live.server.ISubscriptionInfo;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.dataflow.lib.prov.Loopback;
import com.gallato.dataflow.lib.prov.live.tcp.server.LiveDataServerTCP;
import com.gallato.util.lib.api.Duration;
import org.junit.After;
import org.junit.Test;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import static com.gallato.dataflow.lib.prov.Loopback.next;
import static com.gallato.subscription.lib.impl.MtbRace.B1;
import static com.gallato.subscription.lib.impl.MtbRace.C1;
import static com.gallato.subscription.lib.impl.MtbRace.PASSINGS;
import static com.gallato.subscription.lib.impl.MtbRace.POSITIONS;
import static com.gallato.subscription.lib.impl.MtbRace.T0;
import static com.gallato.subscription.lib.impl.MtbRace.position;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LiveDataTCPTest {

	private final IOService serverService = Loopback.runService("live-server");
	/**
	 * A second service keeps client callbacks off the server's thread.
	 */
	private final IOService clientService = Loopback.runService("live-client");

	@After
	public void tearDown() {
		Asio.cancel(clientService);
		Asio.cancel(serverService);
	}

	/**
	 * The client signs in, subscribes two types and gets what the server is given; its keep-alives
	 * hold the session through a silence longer than the server's time-out; a Shutdown makes it
	 * reconnect after the delay the server names.
	 */
	@Test
	public void liveDataReachesSubscribersAndShutdownMakesThemReconnect() throws Exception {
		final int port = Loopback.freePort();
		final LiveDataServerTCP server = new LiveDataServerTCP(serverService, port, "live-test",
				new Duration(200, Duration.Unit.MILLISECONDS));
		final BlockingQueue<TypeDescriptor> subscribed = new LinkedBlockingQueue<TypeDescriptor>();
		server.addSubscriptionInfo(new ISubscriptionInfo() {
			public void addedSubscription(TypeDescriptor type, int objectHash) { subscribed.add(type); }
			public void removedSubscription(TypeDescriptor type, int objectHash) { }
			public void someSubscriptions(TypeDescriptor type) { }
			public void noSubscriptions(TypeDescriptor type) { }
		});
		server.start();
		Loopback.settle(serverService);

		final ILiveDataProvider live = DataflowLocator.getDataProviderFactory()
				.createLiveDataProvider(new URI("tcp://127.0.0.1:" + port), clientService, "group", "tester");
		final BlockingQueue<String> status = new LinkedBlockingQueue<String>();
		live.addConnectionListener(new IConnectionListener() {
			public void connected() { status.add("connected"); }
			public void disconnected() { status.add("disconnected"); }
			public void connectError(String info) { status.add("error " + info); }
		});
		final BlockingQueue<byte[]> positions = new LinkedBlockingQueue<byte[]>();
		final BlockingQueue<byte[]> passings = new LinkedBlockingQueue<byte[]>();
		live.subscribe(POSITIONS, new ILiveDataListener() {
			public void liveData(byte[] bytes) { positions.add(bytes); }
		});
		live.subscribe(PASSINGS, new ILiveDataListener() {
			public void liveData(byte[] bytes) { passings.add(bytes); }
		});
		// The two subscriptions can reach the server in either order, so they are compared as
		// sets.
		assertEquals(new HashSet<TypeDescriptor>(Arrays.asList(POSITIONS, PASSINGS)),
				new HashSet<TypeDescriptor>(Arrays.asList(next(subscribed), next(subscribed))));
		assertEquals("connected", next(status));

		// Says that B1 passed C1 at T0 + 400 s; the same time also stamps the message.
		final DataControlsPassed passed = new DataControlsPassed(B1, T0 + 400000L,
				Collections.singletonList(new DataControlsPassed.Entry(C1, T0 + 400000L)));
		server.send(POSITIONS, position(31));
		server.send(PASSINGS, passed);
		// The test expects the listener to get exactly the bytes DataHelper makes from the object
		// the server was given.
		assertArrayEquals(DataHelper.dataToBytes(position(31)), next(positions));
		assertArrayEquals(DataHelper.dataToBytes(passed), next(passings));

		final BlockingQueue<Long> serverTime = new LinkedBlockingQueue<Long>();
		live.getTimeOfServer(new ITimeOfServer() {
			public void gotTimeOfServer(long time, long uncertainty) { serverTime.add(time); }
		});
		// Client and server share a clock, so the server time must be within 2 s of the local one.
		assertTrue(Math.abs(next(serverTime) - System.currentTimeMillis()) < 2000);

		// The server drops a client that writes nothing for 3 x 200 ms: keep-alives prevent it.
		Thread.sleep(1500);
		// poll does not wait: a new subscription here would mean the client was dropped and signed
		// in again.
		assertNull(subscribed.poll());
		server.send(POSITIONS, position(32));
		assertArrayEquals(DataHelper.dataToBytes(position(32)), next(positions));

		final long shutdownTime = System.currentTimeMillis();
		// The 2 is the reconnect delay in seconds, as the 2000 ms check below confirms.
		server.shutdown(2, "Restarting");
		assertEquals("disconnected", next(status));
		// The two added subscriptions are the reconnected client subscribing its types again; by
		// the first, at least 2 s must have passed since the shutdown.
		assertNotNull(next(subscribed));
		assertTrue(System.currentTimeMillis() - shutdownTime >= 2000);
		assertNotNull(next(subscribed));
		assertEquals("connected", next(status));
		// Data sent after the reconnect must reach the same listeners without subscribing again.
		server.send(POSITIONS, position(33));
		assertArrayEquals(DataHelper.dataToBytes(position(33)), next(positions));
	}
}

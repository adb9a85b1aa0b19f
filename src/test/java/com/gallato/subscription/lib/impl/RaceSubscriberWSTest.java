/*
 * Runs sample races through a websocket subscriber against a local RaceDataSocket server, started
 * on a free port before each test and stopped after it. Each Recorder callback adds a string to
 * one blocking queue. until() takes entries, through Loopback.next, up to the first one with a
 * given prefix and returns them, so each step of a test consumes the queue in order and later
 * steps see only newer entries. The first test reads the stored block, then live positions, drops
 * every server connection and checks that no position repeats after the reconnect; the second
 * checks that a replay stops by itself.
 */
package com.gallato.subscription.lib.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gallato.dataflow.lib.prov.Loopback;
import com.gallato.model.lib.api.ModelLocator;
import com.gallato.model.lib.api.data.IControlPassings;
import com.gallato.model.lib.api.data.IPosition;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.model.lib.api.event.IRaceCompetitor;
import com.gallato.model.lib.api.route.IControl;
import com.gallato.subscription.lib.api.IRaceSubscriber;
import com.gallato.subscription.lib.api.SubscriptionLocator;
import com.gallato.subscription.lib.api.competitor.IPositionListener;
import com.gallato.subscription.lib.api.control.IControlPassingsListener;
import com.gallato.subscription.lib.api.control.IControlPointPositionListener;
import com.gallato.subscription.lib.api.event.IConnectionStatusListener;
import com.gallato.subscription.lib.api.event.ILiveDataEvent;
import com.gallato.subscription.lib.api.event.IStoredDataEvent;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import standin.RaceDataSocket;
import standin.SampleData;
import standin.StandInServer;

/**
 * The sample live race subscribed through a websocket to the stand-in's data server: the stored data
 * between begin and end, then live records; a dropped connection is opened again and goes on from the loaded
 * sequences; stop closes it.
 */
public class RaceSubscriberWSTest {

	/**
	 * Written by the listener callbacks and drained only by until().
	 */
	private final BlockingQueue<String> calls = new LinkedBlockingQueue<String>();
	private long started;
	private RaceDataSocket server;

	@Before
	public void servers() throws Exception {
		StandInServer.start();
		// The start time is read back from the system property named by StandInServer.STARTED; the
		// data socket and SampleData.races both take it, so they describe the same races.
		started = Long.parseLong(System.getProperty(StandInServer.STARTED));
		// A free port, so the server does not clash with a port already in use.
		server = RaceDataSocket.start(Loopback.freePort(), started);
		ModelLocator.getEventFactory().deleteCache();
	}

	@After
	public void stopServer() throws Exception {
		// Only the data socket is stopped here; StandInServer is not.
		server.stop();
	}

	/** The race's subscriber on the server, with the recorder listening, started. */
	private IRaceSubscriber subscribe(IRace race) throws Exception {
		IRaceSubscriber subscriber = SubscriptionLocator.getSusbcriberFactory().createRaceSubscriber(race,
				URI.create("ws://" + URI.create(SampleData.ROOT).getHost() + ":" + server.getPort()));
		Recorder recorder = new Recorder();
		subscriber.subscribeConnectionStatus(recorder);
		subscriber.subscribePositions(recorder);
		subscriber.subscribeControlPositions(recorder);
		subscriber.subscribeControlPassings(recorder);
		// Listeners are subscribed before start() so the Begin of the stored data is not missed.
		subscriber.start();
		return subscriber;
	}

	@Test
	public void storedThenLiveDataOverAWebsocketThatComesBackAfterADrop() throws Exception {
		// Race 0 of the samples is expected to go on live after its stored data; race 5 in the
		// second test is a replay.
		SampleData.Race sample = SampleData.races(started).get(0);
		IRace race = ModelLocator.getEventFactory().createRace(URI.create(sample.paramsUrl()));
		IRaceSubscriber subscriber = subscribe(race);
		try {
			// until blocks on the queue; a null from Loopback.next fails the test and shows what
			// was seen so far.
			List<String> stored = until("end");
			assertEquals("begin", stored.get(0));
			assertEquals("progress 1.0", stored.get(stored.size() - 2));
			Set<String> boats = new HashSet<String>();
			long lastStored = 0;
			for (String call : stored) {
				if (call.startsWith("position ")) {
					// Position entries read "position <competitor id> <timestamp>": field 1
					// collects the boats, field 2 gives the newest stored time.
					boats.add(call.split(" ")[1]);
					lastStored = Math.max(lastStored, Long.parseLong(call.split(" ")[2]));
				}
			}
			// Every competitor of the sample must have at least one stored position.
			assertEquals(sample.competitors.size(), boats.size());
			// the marks as the server laid them for the start: the windward mark and both ends of the start line
			assertTrue(stored.toString(), stored.contains("control Windward 0 " + sample.start));
			assertTrue(stored.contains("control Start 1 " + sample.start));
			// Passings print control names; the first competitor's stored passings hold only
			// Start.
			assertTrue(stored.toString(), stored.contains("passings " + sample.competitors.get(0).name + " [Start]"));

			// live: positions newer than the stored ones
			List<String> live = until("position ");
			// until stops at a position, so the last live entry is one, and its time must be newer
			// than every stored position.
			assertTrue(Long.parseLong(live.get(live.size() - 1).split(" ")[2]) > lastStored);

			// a drop: connected again, and each position comes once
			for (WebSocket connection : server.getConnections()) {
				connection.closeConnection(CloseFrame.ABNORMAL_CLOSE, "dropped");
			}
			// The subscriber must report the loss and then a new connection by itself, with no
			// call from the test.
			until("live Disconnected");
			until("live Connected");
			List<String> after = until("position ");
			// A second position is awaited but not kept, and so not checked for repeats.
			until("position ");
			Set<String> positions = new HashSet<String>();
			// A position entry (competitor and time) seen twice makes add return false, so a
			// resend of already loaded data fails; entries from until calls whose results are
			// dropped are not checked.
			for (List<String> part : List.of(stored, live, after)) {
				for (String call : part) {
					assertTrue(call, !call.startsWith("position ") || positions.add(call));
				}
			}

			// Called here and again in finally, so on success stop runs twice.
			subscriber.stop();
			until("stopped");
			// The pause gives the server time to register the close before its connection set is
			// checked.
			Thread.sleep(1500);
			assertTrue(server.getConnections().isEmpty());
		} finally {
			subscriber.stop();
		}
	}

	/** A replay: its stored data, then nothing more follows and the connection closes. */
	@Test
	public void aReplayStopsAfterItsStoredData() throws Exception {
		IRace race = ModelLocator.getEventFactory().createRace(URI.create(SampleData.races(started).get(5).paramsUrl()));
		IRaceSubscriber subscriber = subscribe(race);
		try {
			until("end");
			// No stop call comes before "stopped": the replay subscriber must stop on its own
			// after End.
			until("stopped");
			Thread.sleep(500);
			assertTrue(server.getConnections().isEmpty());
		} finally {
			subscriber.stop();
		}
	}

	/** The calls up to the first that starts with the text, which is the last of them. */
	private List<String> until(String start) throws InterruptedException {
		List<String> seen = new ArrayList<String>();
		String call;
		do {
			call = Loopback.next(calls);
			assertTrue("waited for " + start + " after " + seen, call != null);
			seen.add(call);
		} while (!call.startsWith(start));
		return seen;
	}

	private class Recorder implements IConnectionStatusListener, IPositionListener, IControlPointPositionListener,
			IControlPassingsListener {

		@Override
		public void gotStoredDataEvent(IStoredDataEvent event) {
			// Progress keeps its value; other types become their lower-cased enum name, e.g.
			// "begin" or "end".
			calls.add(event.getType() == IStoredDataEvent.Type.Progress ? "progress " + event.getProgress()
					: event.getType().toString().toLowerCase());
		}

		@Override
		public void gotLiveDataEvent(ILiveDataEvent event) {
			calls.add("live " + event.getStatusType());
		}

		@Override
		public void stopped(Object source) {
			calls.add("stopped");
		}

		@Override
		public void gotPosition(IRaceCompetitor raceCompetitor, IPosition position) {
			// Competitor id plus timestamp is the key the drop test uses to find repeated
			// positions.
			calls.add("position " + raceCompetitor.getCompetitor().getId() + " " + position.getTimestamp());
		}

		@Override
		public void gotControlPointPosition(IControl control, IPosition position, int index) {
			// Controls are named, not identified by id, so the test can match "Windward" and
			// "Start".
			calls.add("control " + control.getName() + " " + index + " " + position.getTimestamp());
		}

		@Override
		public void gotControlPassings(IRaceCompetitor raceCompetitor, IControlPassings passings) {
			List<String> passed = new ArrayList<String>();
			passings.getPassings().forEach(p -> passed.add(p.getControl().getName()));
			calls.add("passings " + raceCompetitor.getCompetitor().getName() + " " + passed);
		}
	}
}

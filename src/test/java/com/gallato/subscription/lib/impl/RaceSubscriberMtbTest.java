/*
 * Builds a race from a params file written next to an MTB data file, subscribes one Recorder to
 * every listener kind of its subscriber, and checks what arrives. The Recorder turns each callback
 * into a string in the shared synchronized calls list and keeps B1's positions apart. Its end
 * latch lets the test wait for the loading's End event, and the stopped latch with stoppedSource
 * catches the stop callback. assertLoading checks the begin, progress and end framing and strips
 * the progress entries before the data checks. The second test passes "-" instead of a data file
 * name and expects only the route between begin and end.
 */
package com.gallato.subscription.lib.impl;

import static com.gallato.subscription.lib.impl.MtbRace.B1;
import static com.gallato.subscription.lib.impl.MtbRace.C1;
import static com.gallato.subscription.lib.impl.MtbRace.C2;
import static com.gallato.subscription.lib.impl.MtbRace.T0;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.gallato.model.lib.api.ModelLocator;
import com.gallato.model.lib.api.data.IControlPassings;
import com.gallato.model.lib.api.data.IMessageData;
import com.gallato.model.lib.api.data.IPosition;
import com.gallato.model.lib.api.data.IStartStopData;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.model.lib.api.event.IRaceCompetitor;
import com.gallato.model.lib.api.route.IControl;
import com.gallato.model.lib.api.route.IControlRoute;
import com.gallato.model.lib.api.route.IPathRoute;
import com.gallato.model.lib.api.sensor.ISensorData;
import com.gallato.subscription.lib.api.IRaceSubscriber;
import com.gallato.subscription.lib.api.SubscriptionLocator;
import com.gallato.subscription.lib.api.competitor.IPositionListener;
import com.gallato.subscription.lib.api.control.IControlPassingsListener;
import com.gallato.subscription.lib.api.control.IControlPointPositionListener;
import com.gallato.subscription.lib.api.control.IControlPointSensorDataListener;
import com.gallato.subscription.lib.api.control.IControlRouteChangeListener;
import com.gallato.subscription.lib.api.event.IConnectionStatusListener;
import com.gallato.subscription.lib.api.event.ILiveDataEvent;
import com.gallato.subscription.lib.api.event.IStoredDataEvent;
import com.gallato.subscription.lib.api.race.IRaceMessageListener;
import com.gallato.subscription.lib.api.race.IRaceStartStopTimesChangeListener;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A race whose stored-uri names an MTB file: subscribing it through the subscriber factory
 * delivers the stored data to the listeners, between the begin and the end of the loading.
 */
public class RaceSubscriberMtbTest {

	/**
	 * Each test gets a fresh directory for its MTB and params files, deleted after the test.
	 */
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	/** Every call, in the order the listeners got them */
	private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Synchronized like calls, since the listeners may run on another thread than the test.
	 */
	private final List<IPosition> b1Positions = Collections.synchronizedList(new ArrayList<IPosition>());
	/**
	 * Counted down once by the Recorder's stopped callback; the first test waits on it after
	 * subscriber.stop().
	 */
	private final CountDownLatch stopped = new CountDownLatch(1);
	/**
	 * Written by the stopped callback and read by the test only after the stopped latch has
	 * opened.
	 */
	private volatile Object stoppedSource;

	/**
	 * Runs before each test so that a race is not taken from an event factory cache filled by an
	 * earlier test.
	 */
	@Before
	public void newModel() {
		ModelLocator.getEventFactory().deleteCache();
	}

	@Test
	public void storedRaceDataReachesTheListeners() throws Exception {
		// The MTB file goes into the same temporary folder that writeParams is given, under the
		// same file name.
		MtbRace.writeMtb(folder.newFile("race.mtb"));
		IRace race = ModelLocator.getEventFactory().createRace(MtbRace.writeParams(folder.getRoot(), "race.mtb").toURI());
		IRaceSubscriber subscriber = SubscriptionLocator.getSusbcriberFactory().createRaceSubscriber(race);
		Recorder recorder = new Recorder();
		// Every subscription is made before start(), so the Begin event and the first data are not
		// missed.
		subscriber.subscribeConnectionStatus(recorder);
		subscriber.subscribePositions(recorder);
		subscriber.subscribeControlPositions(recorder);
		subscriber.subscribeControlSensorData(recorder);
		subscriber.subscribeControlPassings(recorder);
		subscriber.subscribeRouteChanges(recorder);
		subscriber.subscribeRaceTimesChanges(recorder);
		subscriber.subscribeRaceMessages(recorder);
		subscriber.start();
		// The await result is not checked here: if End never comes within 20 s, the test goes on
		// and assertLoading fails on the missing "end".
		recorder.end.await(20, TimeUnit.SECONDS);
		subscriber.stop();
		// stop() must bring the stopped callback within 5 s, and its source must be the very race
		// object given to the factory.
		assertTrue(stopped.await(5, TimeUnit.SECONDS));
		assertSame(race, stoppedSource);

		// assertLoading removes the progress entries from calls in place, so the checks below see
		// begin, the data and end.
		assertLoading(calls);
		// Each gotPosition adds exactly one "position" entry, whatever the competitor, so this
		// counts all competitors' positions.
		assertEquals(MtbRace.POSITION_COUNT, Collections.frequency(calls, "position"));
		// the position of each message, stamped with the message's time
		assertEquals(MtbRace.POSITION_COUNT / 2, b1Positions.size());
		assertEquals(T0 + 10000L, b1Positions.get(0).getTimestamp());
		assertEquals(10.0001, b1Positions.get(0).getLongitude(), 1e-6);
		// Control entries read "control <id> <index> <timestamp> <longitude>": here C2's point 0
		// at T0 + 60 s, longitude rounded to 10.005.
		assertTrue(calls.contains("control " + C2 + " 0 " + (T0 + 60000L) + " 10.005"));
		// Only the control and the index are recorded for sensor data, so this checks that C1 got
		// data at index 1.
		assertTrue(calls.contains("sensor " + C1 + " 1"));
		// The passings list prints as [id@time, ...]: B1 passed C1 at T0 + 120 s.
		assertTrue(calls.contains("passings " + B1 + " [" + C1 + "@" + (T0 + 120000L) + "]"));
		// the params route, then the stored one (the newest value) applied to it
		assertTrue(calls.contains("route " + MtbRace.TRACKING_START + " [" + C1 + ", " + C2 + "]"));
		// The later route change swaps the order of the two controls.
		assertTrue(calls.contains("route " + MtbRace.ROUTE_CHANGE + " [" + C2 + ", " + C1 + "]"));
		assertTrue(calls.contains("tracking " + MtbRace.TRACKING_START + " " + MtbRace.TRACKING_END));
		assertTrue(calls.contains("message Postponed"));
	}

	/**
	 * Without any data source the controllers still send what the params file knows (here the
	 * route), and the loading still ends.
	 */
	@Test
	public void withoutStoredDataTheStaticInformationIsSentAndTheLoadingEnds() throws Exception {
		// With "-" in place of the data file name the race has no stored data to load.
		IRace race = ModelLocator.getEventFactory().createRace(MtbRace.writeParams(folder.getRoot(), "-").toURI());
		IRaceSubscriber subscriber = SubscriptionLocator.getSusbcriberFactory().createRaceSubscriber(race);
		Recorder recorder = new Recorder();
		subscriber.subscribeConnectionStatus(recorder);
		subscriber.subscribeRouteChanges(recorder);
		subscriber.start();
		// Here the await result is asserted, so a loading that never ends fails after 5 s.
		assertTrue(recorder.end.await(5, TimeUnit.SECONDS));
		subscriber.stop();
		assertLoading(calls);
		// With the progress entries removed, exactly one route call must lie between begin and
		// end; only connection status and routes are subscribed in this test.
		assertEquals(Arrays.asList("route " + MtbRace.TRACKING_START + " [" + C1 + ", " + C2 + "]"),
				calls.subList(1, calls.size() - 1));
	}

	/**
	 * Begin first, then the data between progress reports that only grow, up to 1 right before the
	 * end; the progress reports are taken out of the calls.
	 */
	private static void assertLoading(List<String> calls) {
		// An empty list throws IndexOutOfBoundsException here instead of failing the assertion.
		assertEquals("begin", calls.get(0));
		assertEquals("end", calls.get(calls.size() - 1));
		// E.g. [begin, progress 0.5, position, progress 1.0, end] passes, and leaves [begin,
		// position, end] in the list.
		assertEquals("progress 1.0", calls.get(calls.size() - 2));
		float last = 0;
		// An explicit Iterator lets the progress entries be removed during the walk; removing from
		// the list inside a for-each loop would throw ConcurrentModificationException.
		for (Iterator<String> it = calls.iterator(); it.hasNext();) {
			String call = it.next();
			if (call.startsWith("progress ")) {
				// substring(9) drops the 9 characters of "progress ".
				float progress = Float.parseFloat(call.substring(9));
				// Reports may repeat a value but never go down; the call text is the failure
				// message.
				assertTrue(call, progress >= last);
				last = progress;
				it.remove();
			}
		}
	}

	/**
	 * One object serves all the listener interfaces and writes to the outer test's lists, so the
	 * order across kinds of data is kept in one list.
	 */
	private class Recorder implements IConnectionStatusListener, IPositionListener, IControlPointPositionListener,
			IControlPointSensorDataListener, IControlPassingsListener, IControlRouteChangeListener,
			IRaceStartStopTimesChangeListener, IRaceMessageListener {

		/**
		 * Opened only by the End event; an error event leaves it shut, so the first test then
		 * waits out its full 20 s.
		 */
		private final CountDownLatch end = new CountDownLatch(1);

		@Override
		public void gotStoredDataEvent(IStoredDataEvent event) {
			switch (event.getType()) {
			case Begin:
				calls.add("begin");
				break;
			case Progress:
				calls.add("progress " + event.getProgress());
				break;
			case End:
				calls.add("end");
				end.countDown();
				break;
			// Any other type is kept as an "error" entry with its error instead of being dropped.
			default:
				calls.add("error " + event.getError());
			}
		}

		@Override
		public void gotLiveDataEvent(ILiveDataEvent event) {
			// No live entry is expected: one between begin and end would break the exact list of
			// the second test.
			calls.add("live " + event.getStatusType());
		}

		@Override
		public void stopped(Object source) {
			// Set before countDown, so the test sees it once the latch opens.
			stoppedSource = source;
			stopped.countDown();
		}

		@Override
		public void gotPosition(IRaceCompetitor raceCompetitor, IPosition position) {
			calls.add("position");
			// Compared by competitor id; other competitors' positions only count toward the
			// "position" total.
			if (raceCompetitor.getCompetitor().getId().equals(B1)) {
				b1Positions.add(position);
			}
		}

		@Override
		public void gotControlPointPosition(IControl control, IPosition position, int index) {
			// Math.round of longitude times 1e6, then divided by 1e6, keeps six decimals, e.g.
			// 10.0050000003 gives 10.005, so the string match in the test is exact.
			calls.add("control " + control.getId() + " " + index + " " + position.getTimestamp() + " "
					+ Math.round(position.getLongitude() * 1e6) / 1e6);
		}

		@Override
		public void gotSensorData(IControl control, ISensorData data, int index) {
			calls.add("sensor " + control.getId() + " " + index);
		}

		@Override
		public void gotControlPassings(IRaceCompetitor raceCompetitor, IControlPassings passings) {
			// Builds "id@timestamp" for each passing in list order, printed as [C1@..., ...].
			List<String> passed = new ArrayList<String>();
			for (int i = 0; i < passings.getPassings().size(); i++) {
				passed.add(passings.getPassings().get(i).getControl().getId() + "@"
						+ passings.getPassings().get(i).getTimestamp());
			}
			calls.add("passings " + raceCompetitor.getCompetitor().getId() + " " + passed);
		}

		@Override
		public void gotRouteChange(IControlRoute route, long timestamp) {
			// Control ids in route order, so a reordered route gives a different string.
			List<UUID> controls = new ArrayList<UUID>();
			for (IControl control : route.getControls()) {
				controls.add(control.getId());
			}
			calls.add("route " + timestamp + " " + controls);
		}

		@Override
		public void gotRouteChange(IPathRoute route, long timestamp) {
			// Path routes only note their timestamp; no test here checks them.
			calls.add("path route " + timestamp);
		}

		@Override
		public void gotRaceStartStopTime(IRace race, IStartStopData startStopTimes) {
			// Race start and stop times are recorded, but only the tracking times are checked.
			calls.add("race " + startStopTimes.getStartTime() + " " + startStopTimes.getStopTime());
		}

		@Override
		public void gotTrackingStartStopTime(IRace race, IStartStopData startStopTimes) {
			calls.add("tracking " + startStopTimes.getStartTime() + " " + startStopTimes.getStopTime());
		}

		@Override
		public void gotRaceMessage(IRace race, IMessageData message) {
			calls.add("message " + message.getText());
		}
	}
}

/*
 * Writes a params file with tracking from 11:50 to 14:00, race start 12:00, 20 frames per second
 * and replay speed-up 10, and builds a timer from it. The timer starts not live with its clock at
 * the tracking start; init() runs it for about 600 ms of wall time, stopTimer pauses it,
 * setClockTime seeks and setTimerModeLive switches mode. The times list gathers every time-update
 * callback, and events records start, stop and mode callbacks in order.
 */
package com.gallato.timer.lib.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gallato.timer.lib.api.ITimeModeListener;
import com.gallato.timer.lib.api.ITimeStartStopListener;
import com.gallato.timer.lib.api.ITimeUpdateListener;
import com.gallato.timer.lib.api.ITimer;
import com.gallato.timer.lib.api.TimerLocator;
import com.gallato.util.lib.api.UtilLocator;
import com.gallato.util.lib.api.programparameters.IParameterSet;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The replay timer of a past race runs from the tracking start at the set speed, pauses, seeks
 * and tells its listeners.
 */
public class ReplayTimerTest {

	/**
	 * Guarded by synchronized blocks on itself, since the time updates may come from the timer's
	 * thread.
	 */
	private final List<Long> times = new ArrayList<Long>();
	private final List<String> events = new ArrayList<String>();

	@Test
	public void replayRunsPausesAndSeeks() throws Exception {
		File file = File.createTempFile("timer", ".txt");
		file.deleteOnExit();
		// One key:value line per parameter, dates as yyyy-MM-dd HH:mm:ss, written as ISO-8859-1
		// bytes.
		Files.write(file.toPath(), ("RaceTrackingStartTime:2020-06-01 11:50:00\nRaceTrackingEndTime:2020-06-01 14:00:00\n"
				+ "RaceStartTime:2020-06-01 12:00:00\nFramesPerSecond:20\nreplayspeedup:10\n").getBytes(StandardCharsets.ISO_8859_1));
		IParameterSet params = UtilLocator.createParamerSet(file.toURI());
		long trackingStart = params.getParameterDateLong("RaceTrackingStartTime");

		ITimer timer = TimerLocator.getTimerFactory().createTimer(params);
		assertFalse(timer.isLive());
		assertTrue(timer.isReplayTimerRunning());
		// Before init the clock stands at the tracking start.
		assertEquals(trackingStart, timer.getClockTime());
		timer.addTimeUpdateListener(new ITimeUpdateListener() {
			@Override
			public void timeChanged(int timerMode, long time) {
				synchronized (times) {
					times.add(time);
				}
			}
		});
		timer.addTimerStartStopListener(new ITimeStartStopListener() {
			@Override
			public void start() {
				events.add("start");
			}

			@Override
			public void stop() {
				events.add("stop");
			}
		});
		timer.addTimerModeListener(new ITimeModeListener() {
			@Override
			public void setListenerFunction(String function) {
			}

			@Override
			public void timerModeChange(int timerMode, Map<String, Object> properties) {
				events.add("mode " + timerMode);
			}
		});

		long wallStart = System.currentTimeMillis();
		timer.init();
		Thread.sleep(600);
		timer.stopTimer();
		long wallElapsed = System.currentTimeMillis() - wallStart;
		long replayed = timer.getClockTime() - trackingStart;
		// 50 ms ticks of 500 ms replay time: ten times the wall clock
		assertTrue("replayed " + replayed, replayed >= 2000 && replayed <= 10 * wallElapsed + 500);
		synchronized (times) {
			assertTrue(times.size() > 2);
			assertTrue(times.get(times.size() - 1) > times.get(0));
		}

		// paused: the clock stays
		long paused = timer.getClockTime();
		Thread.sleep(200);
		assertEquals(paused, timer.getClockTime());

		// seek to the race start; the listeners get that time
		timer.setClockTime(timer.getRaceStartTime());
		synchronized (times) {
			assertEquals(timer.getRaceStartTime(), (long) times.get(times.size() - 1));
		}
		timer.setTimerModeLive();
		// No "start" is expected, so init() must not call the start listeners; only the stop and
		// the switch to mode 1 are seen.
		assertEquals("[stop, mode 1]", events.toString());
		((MTTimer) timer).clearListenersAndStop();
	}
}

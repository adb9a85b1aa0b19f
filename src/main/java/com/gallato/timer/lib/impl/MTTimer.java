/*
 * Keeps one clock for live and replay viewing, plus a separate weather clock. Each tick, driven by
 * the Swing timer after init or by run on a plain thread, actionPerformed advances clockTime by
 * timedt times speedup while replay runs, then calls notifyOnTimeUpdate. Listeners then get getNow
 * in live mode or clockTime in replay modes. getNow is calibrated UTC minus the live delay.
 * readParams fills in the tracking window and the clock, then switches to replay and starts it if
 * now lies outside that window. Mode changes go to mode listeners and push a time update.
 */
package com.gallato.timer.lib.impl;

import com.gallato.timer.lib.api.ITimeModeListener;
import com.gallato.timer.lib.api.ITimeStartStopListener;
import com.gallato.timer.lib.api.ITimeUpdateListener;
import com.gallato.timer.lib.api.ITimer;
import com.gallato.util.lib.api.TimeUtils;
import com.gallato.util.lib.api.autolog.Logger;
import com.gallato.util.lib.api.programparameters.IParameterSet;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.swing.Timer;

public class MTTimer implements ActionListener, Runnable, ITimer
{
	private final static Logger logger = Logger.getLogger(MTTimer.class);
	
	/**
	 * Mode values sent to listeners; DISPLAY and SIM both report clockTime, but DISPLAY drops back
	 * to LIVE once clockTime passes getNow.
	 */
	private final static int LIVE = 1;
	private final static int DISPLAY = 2;
	private final static int SIM = 3;
	private int timerMode = LIVE;
	private boolean isReplayClockActive = true;
	
	private long eventStartTime;
	private long eventEndTime;
	private long trackingStartTime;
	private long trackingEndTime;
	private long raceStartTime;
	private long raceEndTime;
	private long raceDuration;
	private long clockTime = TimeUtils.getUTCTime();
	/**
	 * Lower bound for setTrackingStartTime; values at or below it are ignored.
	 */
	private long trackingStartTimeMin = 0;
	private long raceTimeZoneOffset=0;
	/**
	 * Milliseconds subtracted from calibrated UTC in getNow.
	 */
	private long liveDelayOffset = 0;
	/**
	 * Difference between calibrated and local UTC, set by calibrateTimer.
	 */
	private long timeErrorOffset = 0;
	private boolean hasTrackingStartTime = true;
	
	private long timedt = 125;	// Time between clock updates in ms
	
	/**
	 * With the default 125 ms tick, each tick moves replay by 625 ms, so 8 ticks give 5 s per real
	 * second.
	 */
	private int speedup = 5;			// Replay speed multiplier
  
	private long lastNotifyVal = -1;	// Last time sent to the listeners
	
	/**
	 * Null until setTimerModeReplayClockTime builds it; mode listeners receive it as is.
	 */
	private Map<String,Object> timeModeProperties;
	
	// Weather
	
	private long weatherTime = 0;
	/**
	 * 14,400 times real time, so a 125 ms tick adds 1,800,000 ms, which is thirty minutes of
	 * weather time.
	 */
	private final int weatherSpeedUp = 4 * 60 * 60; 
	
	private boolean weatherTimeRunning;
	
	
	private boolean simTimeRunning = false;
	
	/**
	 * A synchronized list, and notifyOnTimeUpdate also copies it under the object lock before
	 * iterating.
	 */
	List<ITimeUpdateListener>	timeUpdateListeners		= Collections.synchronizedList(new LinkedList<ITimeUpdateListener>());
	private final LinkedList<ITimeStartStopListener>	timerStartStopListeners	= new LinkedList<>();
	/**
	 * Fires actionPerformed on the Swing event thread every timedt ms, but only after init starts
	 * it.
	 */
	private final Timer	swingTimer				= new Timer((int) timedt,this);
	private final LinkedList<ITimeModeListener> timeModeListeners = new LinkedList<>();
	/**
	 * Listener to minimum milliseconds between its notifications; listeners missing here get every
	 * update.
	 */
	private final HashMap<ITimeUpdateListener, Long> customUpdateFreq = new HashMap<>();
	/**
	 * Listener to the wall time of its last throttled notification.
	 */
	private final HashMap<ITimeUpdateListener, Long> customUpdateLast = new HashMap<>();
	
	public MTTimer()
	{
	}
	
	@Override
	public void weatherStartTimer() {
		weatherTimeRunning = true;
	}

	@Override
	public void weatherStopTimer() {
		weatherTimeRunning = false;
	}

	@Override
	public boolean isWeatherTimerRunning()
	{
		return weatherTimeRunning;
	}
	
	@Override
	public void weatherResetTimer() {
		weatherTime = 0; 
	}
	
	@Override
	public void setWeatherTime(long weatherTime) {
		this.weatherTime = weatherTime;
	}
	
	@Override
	public void init() {
		swingTimer.start();
	}
	
	@Override
	public void setUpdatesPerSecond(double hz) {
		// Converts rate to period by truncation, for example 3 Hz gives 333 ms, so
		// getUpdatesPerSecond then reports about 3.003.
		timedt = (long) (1000/hz);
		swingTimer.setDelay((int) timedt);
	}
	
	@Override
	public double getUpdatesPerSecond() {
		return (1000d/timedt);
	}
	
	@Override
	public void startTimer() {
		simTimeRunning = true;
		notifyStartTimeListener();
	}
	
	@Override
	public void stopTimer() {
		simTimeRunning = false;
		notifyStopTimeListener();
	}

	@Override
	public boolean isReplayTimerRunning()
	{
		return this.simTimeRunning;
	}

	
	@Override
	public void resetTimer() {
		// Rewinds without notifying listeners; they see the change on the next tick.
		clockTime = trackingStartTime;
	}
	
	
	@Override
	public void calibrateTimer(long correctTime) {
		// Example: correct time 10,000 and local 9,400 give an offset of 600, added by
		// currentTimeMillisUTC from then on.
		timeErrorOffset = correctTime- TimeUtils.getUTCTime();
		if(logger.isInfoEnabled()) logger.info("Time calibrated, correct UTC time is: " + TimeUtils.formatDate(currentTimeMillisUTC()));
	}

	@Override
	public long currentTimeMillisUTC() {
		return TimeUtils.getUTCTime()+ timeErrorOffset;
	}
	
	@Override
	public void setTimerModeReplayClockTime(boolean isReplayClockActive, int startControlPointID) {
		this.isReplayClockActive = isReplayClockActive;
		// Replaces any earlier property map before the mode change broadcasts it.
		timeModeProperties = new HashMap<>();
		timeModeProperties.put("StartControlPoint", startControlPointID);
		setTimerModeReplay();
	}

	
	@Override
	public void setTimerModeLive() {
		timerMode = LIVE;
		updateTimeModeListeners();
		notifyOnTimeUpdate(true);
	}
	
	@Override
	public void setTimerModeReplay() {
		if (isReplayClockActive) {
			timerMode = DISPLAY;
		} else {
			timerMode = SIM;
		}
		updateTimeModeListeners();
		notifyOnTimeUpdate(true);
	}

	/**
	 * Set timer mode and the matching replay clock flag
	 */
	public void setTimerMode(int timerMode) {
		// Keeps isReplayClockActive consistent so a later setTimerModeReplay picks the same replay
		// mode; other values leave the flag untouched.
		this.timerMode = timerMode;
		if(timerMode == DISPLAY) {
			isReplayClockActive = true;
		}
		if(timerMode == SIM) {
			isReplayClockActive = false;
		}
		notifyOnTimeUpdate(true);
		updateTimeModeListeners();
	}
	
	/**
	 * Get timer mode
	 */
	@Override
	public int getTimerMode() {
		return this.timerMode;
	}
	
	@Override
	public void setTrackingStartTime(long time)
	{
		// Times at or below trackingStartTimeMin are ignored entirely; a zero that passes clears
		// hasTrackingStartTime.
		if(time > trackingStartTimeMin) {
			hasTrackingStartTime = (time != 0);
			this.trackingStartTime = time;
			// Pulls the clock forward into the tracking window.
			if(hasTrackingStartTime && this.clockTime < trackingStartTime) {
				this.clockTime = trackingStartTime;
				notifyOnTimeUpdate(false);
			}
		}
	}
	
	@Override
	public void setRaceStartTime(long time) {
		this.raceStartTime = time;
	}
	
	@Override
	public void setRacelEndTime(long time) {
		this.raceEndTime = time;
	}
	
	@Override
	public long getRaceStartTime()
	{
		return raceStartTime;
	}
	
	@Override
	public long getRaceEndTime() {
		return raceEndTime;
	}

	@Override
	public long getTrackingStartTime()
	{
		return trackingStartTime;
	}
	
	@Override
	public boolean hasTrackingStartTime() {
		return hasTrackingStartTime;
	}
	
	@Override
	public void setTrackingEndTime(long time)
	{
		this.trackingEndTime = time;
		// Pulls the clock back to the new end of the window.
		if(this.clockTime > trackingEndTime) {
			this.clockTime = trackingEndTime;
			notifyOnTimeUpdate(false);
		}
	}
	
	@Override
	public long getTrackingEndTime()
	{
		return trackingEndTime;
	}

	@Override
	public void setRaceDuration(long time)
	{
		this.raceDuration = time;
	}
	
	@Override
	public long getRaceDuration()
	{
		return raceDuration;
	}

	@Override
	public void setClockTime(long time)
	{
		// Caps the clock at getNow, for example now 1,000 and requested 1,500 give 1,000.
		if (getNow() < time) {
			this.clockTime = getNow();
		} else {
			this.clockTime = time;
		}
		notifyOnTimeUpdate(false);
	}

	@Override
	public long getClockTime()
	{
		return clockTime;
	}
	

	@Override
	public void setTimeZone(long offset)
	{
		this.raceTimeZoneOffset = offset;
	}

	@Override
	public long getTimeZone()
	{
		return raceTimeZoneOffset;
	}
	
	@Override
	public void setReplaySpeedup(int d)
	{
		speedup = d;
	}
	
	@Override
	public int getReplaySpeedup()
	{
		return speedup;
	}
	
	@Override
	public void actionPerformed(ActionEvent v)
	{
		boolean doNotify = false;
		if (simTimeRunning) {
			clockTime = clockTime + timedt * speedup;
			
			// Leaving the tracking window rewinds to its start and stops replay, telling
			// start/stop listeners.
			if (clockTime < trackingStartTime || clockTime > trackingEndTime) {
				clockTime = trackingStartTime; 
				simTimeRunning = false;
				notifyStopTimeListener();
			}
			
			doNotify = true;
		}
		
		if (isWeatherTimerRunning()) {
			weatherTime = weatherTime  + timedt * weatherSpeedUp;
			
			// Five days is 432,000,000 ms, reached at the 240th thirty-minute step, so the 241st
			// step resets and stops it.
			if (weatherTime > 5 * 24 * 60 * 60 * 1000) {
				// Reset timer to 0 at the end of 5 days
				weatherTime = 0;
				weatherTimeRunning = false;
			}
		}
		
		// Runs every tick, so live-mode listeners keep receiving getNow even while replay is
		// stopped.
		notifyOnTimeUpdate(doNotify);
	
	}
	
	@Override
	public long getWeatherTime()
	{
		return weatherTime;
	}
	
	
	@Override
	public void run()
	{
		// Alternative driver to the Swing timer: sleeps for the rest of the period. A tick longer
		// than timedt gives sleep a negative value, which throws and is swallowed, so the next
		// tick starts at once. An interrupt restores the flag and ends the loop.
		while (true) {
			long t0 = System.currentTimeMillis();
			actionPerformed(null);
			long t1 = System.currentTimeMillis();
			try {
				Thread.sleep(timedt-(t1-t0));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			} catch (Exception e) {
			}
			
		}
	}
	
	/**
	 * Iterates the plain list without locking.
	 */
	private void notifyStartTimeListener() {
		for (ITimeStartStopListener listener : timerStartStopListeners) {
			listener.start();
		}
	}
	
	private void notifyStopTimeListener() {
		for (ITimeStartStopListener listener : timerStartStopListeners) {
			listener.stop();
		}
	}
	
	/*
	 * Send the current time to all update listeners
	 * - Live mode sends the live time, replay modes send the clock time
	 * - Listeners registered with a custom frequency are notified at most once per that interval
	 */
	public void notifyOnTimeUpdate(boolean forceUpdate)
	{
		long time;
		
		// Calculate which time to notify for
		
		switch (timerMode) {
		case LIVE:
			time = getNow();
			break;
		case DISPLAY:
		case SIM:
			time = clockTime; 
			break;
		default:
			time = 0;
		}
		
		// setTimerModeLive calls back into this method in LIVE mode, so listeners get one update
		// with getNow, not the future clock time.
		if (timerMode == DISPLAY && time > getNow()) { // If DISPLAY-mode (replay) , and time is in the future - force live
			setTimerModeLive();
			return;
		}
		
		synchronized (this) {
			// Iterating a copy lets listeners add or remove listeners during callbacks; the same
			// lock guards the add and remove methods and the two maps.
			ListIterator<ITimeUpdateListener> i = new LinkedList<>(timeUpdateListeners).listIterator();
			while (i.hasNext()) {
				try {
					ITimeUpdateListener listener = i.next();
					if (customUpdateFreq.containsKey(listener)) {
						if (customUpdateLast.containsKey(listener)) {
							// Strictly greater: with interval 1,000 and last send at 5,000, a call
							// at 5,800 is skipped and one at 6,001 is sent.
							if (System.currentTimeMillis() - customUpdateLast.get(listener).longValue() > customUpdateFreq.get(listener).longValue()) {
								listener.timeChanged(timerMode, time);
								customUpdateLast.put(listener, System.currentTimeMillis());
							}
						} else {
							// The first update to a throttled listener goes out at once and starts
							// its interval.
							listener.timeChanged(timerMode, time);
							customUpdateLast.put(listener, System.currentTimeMillis());
						}
					} else {
						listener.timeChanged(timerMode, time);
					}
				}
				catch (Exception e) {
					// Catch all to be able to continue notifying on other items
					logger.warn("Notify on Time-update failure caught - one item failed, continuing", e);
				}
			}
			lastNotifyVal = time;
			
		}
		
	}
	
	
	@Override
	public void addTimeUpdateListener(ITimeUpdateListener listener)
	{
		synchronized (this) {
			timeUpdateListeners.add(listener);
		}
		
	}
	
	@Override
	public void addTimeUpdateListener(ITimeUpdateListener listener, long maxFreq) {
		synchronized (this) {
			// Reentrant lock, so the nested synchronized add works; maxFreq is used as a minimum
			// interval in milliseconds.
			addTimeUpdateListener(listener);
			customUpdateFreq.put(listener, maxFreq);
		}
	}
	
	public void removeTimeUpdateListener(ITimeUpdateListener listener)
	{
		// Dropping the throttling entries means a re-added listener starts with no interval
		// history.
		synchronized (this) {
			timeUpdateListeners.remove(listener);
			customUpdateFreq.remove(listener);
			customUpdateLast.remove(listener);
		}
	}
	
	/**
	 * Try to read and set the parameters
	 */
	public void readParams(IParameterSet params, String prefix) {
	
		// Each key is optional and read under the prefix. The tracking window and live delay are
		// set before setClockTime, so its cap against getNow uses the delayed time.
		logger.info("MTTimer reading: " + prefix);
		if (params.isParameter(prefix + "TimeZone")) {
			double tzOffset = params.getParameterDouble(prefix + "TimeZone");
			// Example: 5.5 hours gives 19,800,000 ms.
			setTimeZone((long) (tzOffset * 60 * 60 * 1000)); // Time zone is given in hours
		}
		
		if (params.isParameter(prefix + "EventStartTime")) {
			this.eventStartTime = params.getParameterDateLong(prefix + "EventStartTime");
		}
		
		if (params.isParameter(prefix + "EventEndTime")) {
			this.eventEndTime = params.getParameterDateLong(prefix + "EventEndTime");
		}
		
		// if this is not set - tracking start time is presumed to start with the event
		if (params.isParameter(prefix + "RaceTrackingStartTime")) {
			this.setTrackingStartTime(params.getParameterDateLong(prefix + "RaceTrackingStartTime"));
		} else if (params.isParameter(prefix + "EventStartTime")) {
			this.setTrackingStartTime(params.getParameterDateLong(prefix + "EventStartTime"));
		}

		if (params.isParameter(prefix + "RaceTrackingEndTime")) {
			this.setTrackingEndTime(params.getParameterDateLong(prefix + "RaceTrackingEndTime"));
		} else if (params.isParameter(prefix + "EventEndTime")) {
			this.setTrackingEndTime(params.getParameterDateLong(prefix + "EventEndTime"));
		}
		
		if (params.isParameter(prefix + "RaceStartTime")) {
			this.setRaceStartTime(params.getParameterDateLong(prefix + "RaceStartTime"));
		}
		
		if (params.isParameter(prefix + "RaceEndTime")) {
			this.setRacelEndTime(params.getParameterDateLong(prefix + "RaceEndTime"));
		}

		if (params.isParameter(prefix + "LiveDelaySecs")) {
			// Seconds to milliseconds, for example 30 gives 30,000 ms subtracted in getNow.
			this.setLiveDelayOffset(params.getParameterLong(prefix + "LiveDelaySecs") * 1000);
		}

		// Starts the clock at the tracking start; a start later than getNow is capped to getNow.
		setClockTime(getTrackingStartTime());

		if (params.isParameter(prefix + "RaceDurationMin")) {
			// Minutes to milliseconds, for example 90 gives 5,400,000.
			this.setRaceDuration(params.getParameterLong(prefix + "RaceDurationMin") * 60 * 1000);
		}
		if (params.isParameter(prefix + "FramesPerSecond")) {
			this.setUpdatesPerSecond(params.getParameterDouble(prefix + "FramesPerSecond"));
		}
		if (params.isParameter(prefix + "replayspeedup")) {
			this.setReplaySpeedup(params.getParameterInt(prefix + "replayspeedup"));
		}
		
		// Outside the tracking window replay starts immediately; inside it the current mode, LIVE
		// by default, stays.
		if (!isLive()) {
			setTimerModeReplay();
			startTimer();
		}
	
		logger.debug(" " + getTrackingStartTime() + " - " + TimeUtils.formatDate(getTrackingStartTime()));
		logger.debug(" " + getTrackingEndTime() + " - " + TimeUtils.formatDate(getTrackingEndTime()));
		logger.debug(" " + getRaceStartTime() + " - " + TimeUtils.formatDate(getRaceStartTime()));
		logger.debug(" " + getRaceEndTime() + " - " + TimeUtils.formatDate(getRaceEndTime()));
		logger.debug(" " + getRaceDuration() + " - " + ((double) getRaceDuration())/(1000 * 60));
	}
	
	@Override
	public long getLiveDelayOffset() {
		return liveDelayOffset;
	}
	
	@Override
	public void setLiveDelayOffset(long liveDelay) {
		this.liveDelayOffset = liveDelay;
	}
	
	@Override
	public void addTimerModeListener(ITimeModeListener listener) {
		// Not synchronized, unlike the time update listener methods.
		timeModeListeners.add(listener);
	}
	
	@Override
	public void addTimerStartStopListener(ITimeStartStopListener listener) {
		timerStartStopListeners.add(listener);
	}
	
	@Override
	public void updateTimeModeListeners() {
		for (ITimeModeListener listener : timeModeListeners) {
			listener.timerModeChange(getTimerMode(), timeModeProperties);
		}
	}
	
	public void clearListenersAndStop() {
		// Only mode listeners are cleared and the Swing timer stopped; update and start/stop
		// listeners stay registered.
		timeModeListeners.clear();
		swingTimer.stop();
	}
	
	@Override
	public void setLiveConnected(boolean liveConnected) {
		if (liveConnected) {
			setTimerMode(LIVE);
		} else {
			// Reapplies the current mode, resyncing the replay flag and re-notifying time and mode
			// listeners.
			setTimerMode(timerMode);
		}
	}

	@Override
	public long getNow() {
		// Example: UTC 100,000, calibration offset 600 and delay 30,000 give 70,600.
		return currentTimeMillisUTC() - getLiveDelayOffset();
	}

	@Override
	public boolean isLive() {
		long now = getNow();
		// Strict bounds: now equal to either end counts as not live.
		return trackingStartTime < now && trackingEndTime > now;
	}
	
	@Override
	public boolean hasTrackingEndTime() {
		// True when the tracking end was set from a value that differs from the event end.
		return trackingEndTime != eventEndTime;
	}

	@Override
	public long getEventStartTime() {
		return eventStartTime;
	}
	
	@Override
	public long getEventEndTime() {
		return eventEndTime;
	}
	
	@Override
	public void setTrackingStartTimeMin(long trackingStartTimeMin) {
		this.trackingStartTimeMin = trackingStartTimeMin;
	}
	
	@Override
	public long getCurrentTime() {
		// Same choice of time as notifyOnTimeUpdate, without the fallback from DISPLAY to live.
		if (timerMode == LIVE)
			return getNow();
		else
			return clockTime;		
	}

}

package com.gallato.androidlib.api;

import android.util.Log;

import com.gallato.androidlib.App;
import com.gallato.androidlib.ApplicationSettings;
import com.gallato.androidlib.R;
import com.gallato.calculation.lib.api.data.IResultList;
import com.gallato.timer.lib.api.ITimeModeListener;
import com.gallato.timer.lib.api.ITimeStartStopListener;
import com.gallato.timer.lib.api.ITimeUpdateListener;
import com.gallato.timer.lib.api.ITimer;
import com.gallato.util.lib.api.TimeUtils;
import com.gallato.util.lib.api.programparameters.IParameterSet;
import com.gallato.wind.lib.api.IWindDirectionEstimator;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;

/**
 * Drives a clock from DelayedTimer ticks and reports it to listeners. Modes are 1 for live, 2 for
 * replay with the replay clock active, and 3 for plain replay. Listener notification and weather
 * time run on every tick, even while the replay clock is stopped.
 */
public class ApiTimer implements ITimer, DelayedTimer.ITickHandler {
    private long timeErrorOffset; // milliseconds
    private final String CLASS_NAME = ApiTimer.class.getSimpleName();
    private static final String START_CONTROL_POINT = "StartControlPoint";
    /**
     * ID of current time mode: Live(1), Replay_Live(2) or Replay(3)
     */
    private int timerMode = 1;
    /**
     * Does replay timer mode have the "live" option enabled?
     */
    private boolean isReplayClockActive = true;

    /**
     * Event time zone offset in milliseconds
     */
    private long raceTimeZoneOffset = 0;
    /**
     * Live delay time offset in milliseconds
     */
    private long liveDelayOffset = 0;
    /**
     * Stores the start time of the timer (start event time: in miliseconds UTC)
     */
    private long trackingStartTime;
    private long raceStartTime;
    private long raceEndTime;
    /**
     * Stores the stop time of the timer
     */
    private long trackingEndTime;
    private long raceDuration;
    private boolean hasTrackingStartTime = true;
    /**
     * Stores the update interval (aka Time Delta: in miliseconds)
     */
    private long timedt = 125;
    /**
     * Stores the number of steps taken over the update interval
     */
    private int speedup = 5;
    /**
     * Stores an interval tick counter (relevant to switching back to live mode in tick())
     */
    private long tickCounter = 0;
    /**
     * time of weather hour (millisecond)
     */
    private long weatherTime = 0;

    /**
     * A flag to indicate whether timer is running
     */
    private boolean weatherTimeRunning;
    /**
     * TRUE - if the timer is running FALSE - if the timer is stopped
     */
    private boolean simTimeRunning = false;

    /**
     * Multiplier factor for weatherTime
     */
    private static final int WEATHER_SPEED_UP = 14400;

    /**
     * The list stores the listeners which inplement the interface ITimeUpdate{@link ITimeUpdateListener}
     */
    private final LinkedList<ITimeUpdateListener> timeUpdateListeners = new LinkedList<ITimeUpdateListener>();
    /**
     * Stores a list of listeners which are notified when the timer starts or stops
     */
    private LinkedList<ITimeStartStopListener> timerStartStopListeners = new LinkedList<ITimeStartStopListener>();
    /**
     * Stores a set of listeners which are notified when the replay speed
     * changes. ({@link IReplaySpeedChangedListener})
     */
    private LinkedList<IReplaySpeedChangedListener> timerReplaySpeedChangedListeners = new LinkedList<IReplaySpeedChangedListener>();
    /**
     * System time of clock (when calibrated)
     */
    private volatile long clockTime = TimeUtils.getUTCTime();
    private final Object clockLock = new Object();

    /**
     * The timer that ticks this instance
     */
    private DelayedTimer timer = new DelayedTimer(timedt, this);

    /**
     * The list stores the listeners which implement the interface ITimerModeListener
     */
    private LinkedList<ITimeModeListener> timeModeListeners = new LinkedList<ITimeModeListener>();
    private Map<String, Object> timeModeProperties;
    
    private static final String MSG_START_TIMER = "startTimer()";
    private static final String MSG_STOP_TIMER = "stopTimer()";
    private static final String MSG_RESET_TIMER = "resetTimer(): %1$d";

    private HashMap<ITimeUpdateListener, Long> customUpdateFreq = new HashMap<ITimeUpdateListener, Long>();
    private HashMap<ITimeUpdateListener, Long> customUpdateLast = new HashMap<ITimeUpdateListener, Long>();

    public static interface OnRaceEndTimeReachedListener {
        void onRaceEndTimeReached();
    }

    /**
     * This will be called when event end time is reached
     */
    private OnRaceEndTimeReachedListener raceEndTimeReachedListener;
    private long eventStartTime;
    private long eventEndTime;

    public void setOnRaceEndTimeReachedListener(OnRaceEndTimeReachedListener listener) {
        raceEndTimeReachedListener = listener;
    }
    //Weather Timer
    public void weatherStartTimer() {
        weatherTimeRunning = true;
    }

    //Weather Timer
    public void weatherStopTimer() {
        weatherTimeRunning = false;
    }

    //Is Weather Timer Running?
    public boolean isWeatherTimerRunning() {
        return weatherTimeRunning;
    }
    
    // Resets the weather timer
    public void weatherResetTimer() {
        weatherTime = 0;
    }

    public void setWeatherTime(long weatherTime) {
        this.weatherTime = weatherTime;
    }

    public void init() {
        timer.start();
    }

    @Override
    /**
     * Sets the timer FPS
     * @param updatesPerSecond new frames per second
     */
    public void setUpdatesPerSecond(double updatesPerSecond) {
        // The value is truncated to whole milliseconds. For example, 8 updates per second gives
        // 125 ms, and 3 gives 333 ms, so getUpdatesPerSecond then returns about 3.003.
        timedt = (long) (1000.0 / updatesPerSecond);
        // true lets the pending tick run before the new delay takes effect.
        timer.setTickDelayMs(timedt, true);
    }

    @Override
    /**
     * retrieves timer fps
     */
    public double getUpdatesPerSecond() {
        return 1000.0 / (double) timedt;
    }

    /**
     * retrieves delay between frames
     */
    public long getTimeDelayMs() {
        return timedt;
    }

    @Override
    /**
     * Starts the Timer
     */
    public void startTimer() {
        Log.i(CLASS_NAME, MSG_START_TIMER);
        // pause() sets the delay to Long.MAX_VALUE, so the thread only wakes again on resume or
        // tickNow.
        timer.resume(timedt);
        simTimeRunning = true;
        notifyStartTimeListener();
    }

    @Override
    /**
     * Stops the Timer
     */
    public void stopTimer() {
        Log.i(CLASS_NAME, MSG_STOP_TIMER);
        timer.pause();
        simTimeRunning = false;
        notifyStopTimeListener();
    }
    
    /**
     * Retrieves the running status of the timer.
     * @return true if the timer is running, false otherwise
     */   
    public boolean isReplayTimerRunning() {
        return this.simTimeRunning;
    }        	
    
    @Override
    /**
     * Resets the Timer clock to  the starttime of its informationsource
     */
    public void resetTimer() {
        synchronized (clockLock) {
            clockTime = trackingStartTime;
        }
        Log.i(CLASS_NAME, String.format(MSG_RESET_TIMER, trackingStartTime));
    }

    @Override
    /**
     * Calibrates the timer by storing the error between the system time and the
     * correct time
     */
    public void calibrateTimer(long correctTime) {
        // Every currentTimeMillisUTC adds this offset. For example, a correct time of 10_000
        // against a system time of 9_000 stores 1_000.
        timeErrorOffset = correctTime - TimeUtils.getUTCTime();
        Log.i(CLASS_NAME, "Time has been calibrated. Correct UTC time is: " + TimeUtils.formatDate(currentTimeMillisUTC()));
    }

    @Override
    /**
     * Current UTC time in milliseconds
     */
    public long currentTimeMillisUTC() {
        return TimeUtils.getUTCTime() + timeErrorOffset;
    }

    /**
     * Switches to replay mode and passes the start control point to the
     * time mode listeners
     */
    public void setTimerModeReplayClockTime(boolean isReplayClockActive , int startControlPoint) {    	
        this.isReplayClockActive = isReplayClockActive;
    	// A new map is created on each call, and listeners receive this map with every later mode
    	// change.
    	timeModeProperties = new Hashtable<String, Object>();
        timeModeProperties.put(START_CONTROL_POINT, startControlPoint);
        setTimerModeReplay();

    }

    @Override
    /**
     * Sets the Timer Mode to Live
     */
    public void setTimerModeLive() {
        setTimerMode(1);
    }

    @Override
    /**
     * Sets the Timer Mode to Replay
     */
    public void setTimerModeReplay() {
        Log.i(CLASS_NAME, "setTimerModeReplay() " + isReplayClockActive);
        timerMode = isReplayClockActive ? 2 : 3;
        updateTimeModeListeners();
        notifyReplaySpeedChangedListeners();
        // Forces an immediate tick so listeners see the new mode without waiting a full delay.
        timer.tickNow();
    }

    public void setTimerMode(int mode) {
        Log.i(CLASS_NAME, "setTimerMode(): " + mode);
        timerMode = mode;

        // Keeps isReplayClockActive in step with modes 2 and 3. Mode 1 leaves it unchanged, so a
        // later setTimerModeReplay returns to the previous replay variant.
        if (mode == 2)
            isReplayClockActive = true;

        if (mode == 3)
            isReplayClockActive = false;

        timer.tickNow();
        updateTimeModeListeners();
    }

    @Override
    public int getTimerMode() {
        return timerMode;
    }

    @Override
    /**
     * Stores the Start Time of the event
     */
    public void setTrackingStartTime(long time) {
        // Zero means no tracking start time. The clock is only raised to the start when one is
        // set.
        hasTrackingStartTime = (time != 0);
        Log.i(CLASS_NAME, "setEventStartTime(): " + time);
        trackingStartTime = time;
        if (hasTrackingStartTime && clockTime < trackingStartTime) {
            clockTime = trackingStartTime;
            timer.tickNow();
        }
    }

    /**
     * Does nothing in this timer.
     */
    @Override
    public void setTrackingStartTimeMin(long time) {}

    /**
     * Stores the Start Time of the race ("pistol")
     */
    public void setRaceStartTime(long time) {
        Log.i(CLASS_NAME, "setRaceStartTime(): " + time);
        this.raceStartTime = time;
    }

    /**
     * Stores the real end time of the race as defined by the organizer (finish boat)
     */
    public void setRacelEndTime(long time) {
        Log.i(CLASS_NAME, "setRacelEndTime(): " + time);
        this.raceEndTime = time;
    }

    /**
     * Get the real start time of the race
     */
    public long getRaceStartTime() {
        return this.raceStartTime;
    }

    /**
     * Get the real end time of the race as defined by the organizer (finish boat)
     */
    public long getRaceEndTime() {
        return this.raceEndTime;
    }
    
    /**
     * Get the Start Time of the event
     */
    public long getTrackingStartTime() {
        return this.trackingStartTime;
    }

    public boolean hasTrackingStartTime() {
        return hasTrackingStartTime;
    }

    @Override
    /**
     * Stores the Stop Time of the event
     */
    public void setTrackingEndTime(long time) {
        Log.i(CLASS_NAME, "setEventEndTime(): " + time);
        this.trackingEndTime = time;
        // Unlike the start time, zero is not treated as unset here, so an end time of 0 also pulls
        // the clock down to 0.
        if (clockTime > trackingEndTime) {
            clockTime = trackingEndTime;
            timer.tickNow();
        }
    }

    /**
     * Retrieves the Stop Time of the event
     * @return time in milliseconds UTC
     */
    public long getTrackingEndTime() {
        return this.trackingEndTime;
    }

    public void setRaceDuration(long time) {
        this.raceDuration= time;
    }
    
    public long getRaceDuration(){
        return this.raceDuration;
    }

    /**
     * Stores the current time in the Clock
     * 
     * @param time
     *            current time in milliseconds UTC
     */
    @Override
    public void setClockTime(long time) {
        Log.e(CLASS_NAME, "setClockTime(): " + time);
        // The clock is never placed ahead of getNow(), the live edge minus the live delay.
        synchronized (clockLock) {
            if (getNow() < time) {
                this.clockTime = getNow();
            } else {
                this.clockTime = time; 
            }
        }
        timer.tickNow();
    }

    /**
     * Retrieves the current Time on the Clock
     * @return time in milliseconds UTC
     */
    @Override
    public long getClockTime() {
        return this.clockTime;
    }

    /**
     * Sets event time zone
     */
    @Override
    public void setTimeZone(long timezone) {
        Log.i(CLASS_NAME, "setTimeZone(): " + timezone);
        raceTimeZoneOffset = timezone;
    }

    /**
     * Gets event time zone
     */
    @Override
    public long getTimeZone() {
        return raceTimeZoneOffset;
    }

    /**
     * Sets replay Speedup value
     * 
     * @param speedup
     *            Speedup factor
     */
    @Override
    public void setReplaySpeedup(int speedup) {
        Log.i(CLASS_NAME, "setReplaySpeedup(): " + speedup);
        // In live mode, a speedup below 1 (paused or reverse) freezes the clock at the live edge
        // and switches to replay. setTimerModeReplay already notifies speed listeners, so the
        // early return avoids notifying them twice.
        if (timerMode == 1 && speedup < 1)
        {
            this.speedup = speedup;
            clockTime = getNow();
            setTimerModeReplay();
            return;
        }
        this.speedup = speedup;
        notifyReplaySpeedChangedListeners();
    }

    /**
     * Gets replay Speedup value
     */
    public int getReplaySpeedup() {
        return speedup;
    }

    @Override
    /**
     * refreshes the clock depending on the current mode and the updates the listeners
     */
    public void tick() {
        if (simTimeRunning) {
            // Each tick advances the clock by timedt times speedup. With 125 ms and speedup 5,
            // that is 625 ms per tick, or 5x real time. A negative speedup runs the clock
            // backwards.
            synchronized (clockLock) {
                clockTime += (timedt * speedup);
            }
            // Switches back to live once the replay clock has reached the live edge on a third
            // qualifying tick. The counter is not cleared when the condition fails, so those ticks
            // need not be consecutive.
            if (isRaceLive() && timerMode != 1 && speedup > 0 && getCurrentTime() > currentTimeMillisUTC() - getLiveDelayOffset()) {
                tickCounter++;
                if (tickCounter > 2) {
                    setTimerModeLive();
                    tickCounter = 0;
                }
            }
            
            // This fires on every tick while the current time is past the tracking end, not just
            // once.
            if (getCurrentTime() > trackingEndTime) {
		        String message = String.format("Showing end race dialog for %s Current Time = %s, TimerMode = %s, EventEndTime = %s",
		                App.getDebugRaceData(), getCurrentTime(), timerMode, trackingEndTime);
		        Log.d(CLASS_NAME, message);
		        if (raceEndTimeReachedListener != null) {
		            raceEndTimeReachedListener.onRaceEndTimeReached();
		        }
		    }            
           
            // if the clock time is outside tracking bounds then stop,
            // but only while the replay clock is active
            if (isReplayClockActive && (getCurrentTime() < trackingStartTime || getCurrentTime() > trackingEndTime)) {
                Log.d(CLASS_NAME, "Clock time is outside tracking bounds: sending stop signal.");
                stopTimer();
                clockTime = trackingStartTime;
            }
        }

        // Logic for weatherTimer
        // Note: This logic depends on the time delta
        if (isWeatherTimerRunning()) {
            // At 125 ms per tick this adds 1,800,000 ms (30 minutes) per tick. The 432,000,000 ms
            // limit (120 hours) is therefore passed after 240 ticks, about 30 s at 8 ticks per
            // second.
            weatherTime += timedt * WEATHER_SPEED_UP;
            if (weatherTime > 432000000)
            {
                // reset every 120 hours
            	weatherTime = 0;
            	weatherTimeRunning = false;
            }
            
        }

        notifyOnTimeUpdate();
    }

    @Override
    /**
     * Retrieves the weather time
     */
    public long getWeatherTime() {
        return weatherTime;
    }

    /**
     * Call all the timerStartStopListeners on the start time event
     */
    private void notifyStartTimeListener() {
        for (ITimeStartStopListener l : timerStartStopListeners)
            l.start();
    }

    /**
     * Call all listeners on the stop time event
     */
    private void notifyStopTimeListener() {
        for (ITimeStartStopListener l : timerStartStopListeners)
            l.stop();
    }

    /**
     * Retrieves the current Time of the Timer depending on the Time Mode
     */
    @Override
    public long getCurrentTime() {
        switch (timerMode) {
            case 1:
                return (currentTimeMillisUTC() - getLiveDelayOffset());
            case 2:
            case 3:
                return (clockTime);

            default:
                return 0;
        }
    }

    /**
     * function implementing the notification of all listeners
     * implementing the interface {@link ITimeUpdateListener}
     */
    private void notifyOnTimeUpdate() {
        // The time is read once, so every listener in this pass receives the same value.
        long currentTime = getCurrentTime();
        
        synchronized (timeUpdateListeners) {
            for (ITimeUpdateListener timeUpdateListener : timeUpdateListeners) {
                try {
	                if (customUpdateFreq.containsKey(timeUpdateListener)) {
	                    if (customUpdateLast.containsKey(timeUpdateListener)) {
	                        // Throttling uses the wall clock, not the timer clock. For example,
	                        // with an interval of 1000 and a last call at 5000, a tick at 5800 is
	                        // skipped. A listener's first tick is always delivered.
	                        if (System.currentTimeMillis() - customUpdateLast.get(timeUpdateListener) > customUpdateFreq.get(timeUpdateListener)) {
	                            timeUpdateListener.timeChanged(timerMode, currentTime);
	                            customUpdateLast.put(timeUpdateListener, System.currentTimeMillis());
	                        }
	                    } else {
	                        timeUpdateListener.timeChanged(timerMode, currentTime);
	                        customUpdateLast.put(timeUpdateListener, System.currentTimeMillis());
	                    }
	                } else {
	                    timeUpdateListener.timeChanged(timerMode, currentTime);
	                }
                } catch (Exception e) 
                {
                	Log.w(CLASS_NAME, "notifyOnTimeUpdate() - failed to update timeUpdateListener", e);
                }
            }
        }
    }

    // Adds the Listener which implement the interface ITimerUpdate{@link ITimeUpdateListener} to the field timeUpdateListeners
    @Override
    public void addTimeUpdateListener(ITimeUpdateListener l) {
        // Wind estimators and result lists are throttled to intervals from ApplicationSettings. A
        // listener that is both gets the wind interval.
        if (l instanceof IWindDirectionEstimator) {
            addTimeUpdateListener(l, ApplicationSettings.API_TIMER_WIND_REFRESH_INTERVAL_MS);
        } else if (l instanceof IResultList) {
            addTimeUpdateListener(l, ApplicationSettings.API_TIMER_RESULTS_REFRESH_INTERVAL_MS);
        } else {
            synchronized (timeUpdateListeners) {
                timeUpdateListeners.add(l);
            }
        }
    }

    @Override
    public void addTimeUpdateListener(ITimeUpdateListener l, long updateInterval) {
        synchronized (timeUpdateListeners) {
            // Listeners are not checked for duplicates. Adding one twice makes it notified twice
            // per tick.
            timeUpdateListeners.add(l);
            customUpdateFreq.put(l, updateInterval);
        }
    }
    
    /**
     * reads the parameter set of the api-parameters
     */
    void readParams(IParameterSet paramSet, String prefix) {
        Log.d(CLASS_NAME, "ApiTimer reading parameters");
        // Hours are converted to milliseconds. For example, 2.5 becomes 9,000,000.
        if (paramSet.isParameter(prefix + "TimeZone"))
            setTimeZone(
                    (long) (paramSet.getParameterDouble(prefix + "TimeZone") * 60.0 * 60.0 * 1000.0))
                    ; // time zone offset in hours to milliseconds

        if (paramSet.isParameter(prefix + "EventStartTime"))
            eventStartTime = paramSet.getParameterDateLong(prefix + "EventStartTime");

        if (paramSet.isParameter(prefix + "EventEndTime"))
            eventEndTime = paramSet.getParameterDateLong(prefix + "EventEndTime");

        // Race tracking times take precedence over event times. When neither is present, the
        // tracking bound keeps its previous value.
        if (paramSet.isParameter(prefix + "RaceTrackingStartTime"))
            setTrackingStartTime(paramSet.getParameterDateLong(prefix + "RaceTrackingStartTime"));
        else if (paramSet.isParameter(prefix + "EventStartTime"))
            setTrackingStartTime(paramSet.getParameterDateLong(prefix + "EventStartTime"));

        if (paramSet.isParameter(prefix + "RaceTrackingEndTime"))
            setTrackingEndTime(paramSet.getParameterDateLong(prefix + "RaceTrackingEndTime"));
        else if (paramSet.isParameter(prefix + "EventEndTime"))
            setTrackingEndTime(paramSet.getParameterDateLong(prefix + "EventEndTime"));

        if (paramSet.isParameter(prefix + "RaceStartTime"))
            setRaceStartTime(paramSet.getParameterDateLong(prefix + "RaceStartTime"));
        
        if (paramSet.isParameter(prefix + "RaceEndTime"))
            setRacelEndTime(paramSet.getParameterDateLong(prefix + "RaceEndTime"));
        
        
        if (paramSet.isParameter(prefix + "LiveDelaySecs"))
            setLiveDelayOffset(paramSet.getParameterLong(prefix + "LiveDelaySecs") * 1000);

        // Must come after the tracking start is read. Because setClockTime caps at getNow(), a
        // tracking start still in the future leaves the clock at the live edge.
        setClockTime(getTrackingStartTime());

        if (paramSet.isParameter(prefix + "RaceDurationMin"))
            setRaceDuration(paramSet.getParameterLong(prefix + "RaceDurationMin") * 60 * 1000);

        if (paramSet.isParameter(prefix + "FramesPerSecond"))
            setUpdatesPerSecond(paramSet.getParameterDouble(prefix + "FramesPerSecond"));

        if (paramSet.isParameter(prefix + "replayspeedup"))
            setReplaySpeedup(getClosestAvailableSpeed(paramSet.getParameterInt(prefix + "replayspeedup")));
    }

    /**
     * Snaps to the nearest value in playback_speed_values. The array must not be empty, because
     * element 0 is read first.
     */
    private int getClosestAvailableSpeed(int desiredSpeed) {
        int[] speeds = App.getInstance().getApplicationContext().getResources()
                .getIntArray(R.array.playback_speed_values);
        int closestIdx = getClosestAvailableSpeedPosition(desiredSpeed, speeds);
        return speeds[closestIdx];
    }

    private int getClosestAvailableSpeedPosition(int desiredSpeed, int[] speedsList) {
        int closestIdx = 0;
        int diff = Math.abs(speedsList[0] - desiredSpeed);
        int tmpDiff;
        for (int i = 1; i < speedsList.length; i++) {
            tmpDiff = Math.abs(speedsList[i] - desiredSpeed);
            // The strict comparison resolves ties to the earlier entry. With {1, 5} and a desired
            // 3, it picks 1. With {1, 5, 10} and a desired 7, it picks 5.
            if (tmpDiff < diff) {
                diff = tmpDiff;
                closestIdx = i;
            }
        }
        return closestIdx;
    }

    /**
     * retrieves the delay of the live connection
     */
    @Override
    public long getLiveDelayOffset() {
        return liveDelayOffset;
    }

    /**
     * Sets the delay the stream is behind real time
     */
    @Override
    public void setLiveDelayOffset(long liveDelayOffset) {
        this.liveDelayOffset = liveDelayOffset;
    }

    @Override
    public void addTimerModeListener(ITimeModeListener timeModeListener) {
        timeModeListeners.add(timeModeListener);
    }

    @Override
    public void addTimerStartStopListener(ITimeStartStopListener timeStartStopListener) {
        timerStartStopListeners.add(timeStartStopListener);
    }

    @Override
    public void updateTimeModeListeners() {
        for (ITimeModeListener l : timeModeListeners)
            l.timerModeChange(getTimerMode(), timeModeProperties);
    }

    public interface IReplaySpeedChangedListener {
        void onReplaySpeedChanged(int newSpeedup);
    }

    public void addReplaySpeedChangedListener(IReplaySpeedChangedListener listener) {
        timerReplaySpeedChangedListeners.add(listener);
    }

    /**
     * Call all the ReplaySpeedChangedListeners on the new ReplaySpeed
     */
    private void notifyReplaySpeedChangedListeners() {
        for (IReplaySpeedChangedListener l : timerReplaySpeedChangedListeners)
            l.onReplaySpeedChanged(speedup);
    }

    /**
     * Only mode listeners are cleared. A Thread cannot be started twice, so init() must not be
     * called again after this.
     */
    void clearListenersAndStop() {
        Log.i(CLASS_NAME, "clearListenersAndStop()");
        timeModeListeners.clear();
        timer.stopThread();
    }

    @Override
    public void setLiveConnected(boolean isConnected) {
        if (isConnected)
            setTimerMode(1);
        else
            setTimerMode(getTimerMode());
    }

    public boolean isRaceLive() {
        long now = currentTimeMillisUTC() - getLiveDelayOffset();
        // Bounds are inclusive here, while isLive() uses exclusive bounds.
        return getTrackingStartTime() <= now && now <= getTrackingEndTime();
    }

    @Override
    public long getNow() {
        return currentTimeMillisUTC() - getLiveDelayOffset();
    }

    @Override
    public boolean isLive() {
        long now = getNow();
        return trackingStartTime < now && trackingEndTime > now;
    }

	@Override
	public boolean hasTrackingEndTime() {
		// The tracking end counts as set only when it differs from the event end. readParams falls
		// back to the event end, which makes the two equal.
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
	
	public void goToRaceStart() {
		// The clock is reset before the mode switch, so the forced tick already reports the
		// tracking start.
		resetTimer();
		setTimerModeReplay();
	}

	public void goToRaceEnd() {
		// While live, this jumps to the live edge. Otherwise the clock goes to the tracking end,
		// capped at getNow().
		if (isRaceLive()) {
			setTimerModeLive();
		} else {
			setClockTime(getTrackingEndTime());
		}
	}
	
	public boolean movingForward() {
		return getReplaySpeedup() > 0;
	}

	public boolean movingBackward() {
		return getReplaySpeedup() < 0;
	}
   
}

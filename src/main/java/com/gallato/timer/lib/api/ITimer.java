/*
 * Declares the clock's controls in groups: a separate weather timer with its own start, stop,
 * reset and time; the replay timer's start, stop, reset and calibration; switches between live,
 * replay and replay-clock modes; tracking and race start, end and duration; time zone offset,
 * replay speed-up and live delay. Three kinds of listener register here: ITimeUpdateListener gets
 * the mode and time, ITimeModeListener the mode and a property map, and ITimeStartStopListener the
 * start and stop calls.
 */
package com.gallato.timer.lib.api;

/**
 * The race clock: live time, or a replay clock running at a speed-up over the tracking window.
 */
public interface ITimer {
	void init();

	void weatherStartTimer();

	void weatherStopTimer();

	boolean isWeatherTimerRunning();

	void weatherResetTimer();

	void setWeatherTime(long weatherTime);

	long getWeatherTime();

	/**
	 * The rate is a double, so fractional rates such as 0.5 per second can be set.
	 */
	void setUpdatesPerSecond(double hz);

	double getUpdatesPerSecond();

	void startTimer();

	void stopTimer();

	boolean isReplayTimerRunning();

	void resetTimer();

	void calibrateTimer(long correctTime);

	long currentTimeMillisUTC();

	void setTimerModeReplayClockTime(boolean isReplayClockActive, int startControlPointID);

	void setTimerModeLive();

	void setTimerModeReplay();

	int getTimerMode();

	void setTrackingStartTime(long time);

	long getTrackingStartTime();

	boolean hasTrackingStartTime();

	void setTrackingStartTimeMin(long trackingStartTimeMin);

	void setTrackingEndTime(long time);

	long getTrackingEndTime();

	boolean hasTrackingEndTime();

	void setRaceStartTime(long time);

	long getRaceStartTime();

	void setRacelEndTime(long time);

	long getRaceEndTime();

	void setRaceDuration(long time);

	long getRaceDuration();

	void setClockTime(long time);

	long getClockTime();

	void setTimeZone(long offset);

	long getTimeZone();

	void setReplaySpeedup(int d);

	int getReplaySpeedup();

	void addTimeUpdateListener(ITimeUpdateListener listener);

	void addTimeUpdateListener(ITimeUpdateListener listener, long maxFreq);

	void addTimerModeListener(ITimeModeListener listener);

	void addTimerStartStopListener(ITimeStartStopListener listener);

	void updateTimeModeListeners();

	long getLiveDelayOffset();

	void setLiveDelayOffset(long liveDelay);

	void setLiveConnected(boolean liveConnected);

	long getNow();

	boolean isLive();

	long getEventStartTime();

	long getEventEndTime();

	long getCurrentTime();
}

package com.gallato.timer.lib.api;

public interface ITimeUpdateListener {
	/**
	 * @param timerMode the timer mode the time belongs to
	 * @param time the time in UTC milliseconds
	 */
	void timeChanged(int timerMode, long time);
}

/*
 * Callback with no arguments, told when a timer starts or stops.
 */
package com.gallato.timer.lib.api;

public interface ITimeStartStopListener {
	void start();

	void stop();
}

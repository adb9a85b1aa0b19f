/*
 * A start time and a stop time, each as a long.
 */
package com.gallato.model.lib.api.data;

public interface IStartStopData {
	long getStartTime();

	long getStopTime();
}

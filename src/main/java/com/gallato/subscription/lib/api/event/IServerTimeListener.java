package com.gallato.subscription.lib.api.event;

/**
 * Receives the time of the data server.
 */
public interface IServerTimeListener {

	/**
	 * @param serverTime
	 *            the server's UTC time (ms)
	 * @param localTime
	 *            the local time (ms) the server time was taken at
	 */
	void gotServerTime(long serverTime, long localTime);
}

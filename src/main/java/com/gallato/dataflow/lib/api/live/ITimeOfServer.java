package com.gallato.dataflow.lib.api.live;

/**
 * Answer to a query of the server's time.
 */
public interface ITimeOfServer {

	/**
	 * @param serverTime
	 *            the server's UTC time in ms, corrected by half the round trip
	 * @param uncertainty
	 *            the possible error of serverTime in ms
	 */
	void gotTimeOfServer(long serverTime, long uncertainty);
}

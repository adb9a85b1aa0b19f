package com.gallato.subscription.lib.impl.ws;

import com.gallato.util.lib.api.autolog.Logger;

/**
 * Controls the delays between reconnection attempts when a WebSocket disconnects from the server.
 * 
 * Consecutive failures wait the following delays before the next attempt:
 * 1s > 5s > 15s > 60s > 60s ...
 *
 */
public class ReconnectionPolicy {

	private static final Logger LOGGER = Logger.getLogger(ReconnectionPolicy.class);
	
	/**
	 * Index 0 stands for the connected state. Failures step through 1, 5, 15 and then stay at 60.
	 */
	private static final int[] RECONNECTION_INTERVALS = new int[] {0, 1, 5, 15, 60};
	/**
	 * With a value of 1, every failure moves to the next interval.
	 */
	private static final int MAX_FAILURES = 1;
	
	private int currentInterval = 0;
	private int failuresCount = 0;
	
	public ReconnectionPolicy() {
		connected();
	}
	
	public int failure() {
		this.failuresCount++;
		if (this.failuresCount < MAX_FAILURES) {
			return RECONNECTION_INTERVALS[0];
		}
		this.currentInterval++;
		this.failuresCount = 0;
		// Clamps the index so that after four failures the last interval repeats.
		if (this.currentInterval > RECONNECTION_INTERVALS.length - 1) {
			this.currentInterval = RECONNECTION_INTERVALS.length - 1;
		}
		LOGGER.error("Error connecting to the server. Reconnecting after " + RECONNECTION_INTERVALS[this.currentInterval] + " seconds");
		return RECONNECTION_INTERVALS[this.currentInterval];
	}
	
	public void connected() {
		this.currentInterval = 0;
		this.failuresCount = 0;
	}
	
	/**
	 * After any failure failuresCount goes back to 0, so in practice this depends on
	 * currentInterval.
	 */
	public boolean hasFailures() {
		return (this.failuresCount > 0) || (this.currentInterval > 0);
	}
}

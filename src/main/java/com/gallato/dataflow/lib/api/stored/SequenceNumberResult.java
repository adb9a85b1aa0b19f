/*
 * Holds the sequence and time spans of stored data; instances come only from make. The shared
 * empty and error results set first to the maximum and last to the minimum, so first exceeds last
 * in both intervals.
 */
package com.gallato.dataflow.lib.api.stored;

import com.gallato.util.lib.api.IntInterval;
import com.gallato.util.lib.api.LongInterval;

/**
 * The first and last sequence numbers and times of the data in a time window. An empty window has
 * first > last.
 */
public class SequenceNumberResult extends StoredDataResult {

	/**
	 * Code Done: the window was answered and holds no data.
	 */
	public static final SequenceNumberResult empty = make(Code.Done, Integer.MAX_VALUE, Long.MAX_VALUE,
			Integer.MIN_VALUE, Long.MIN_VALUE);
	/**
	 * Same empty spans as empty, but error() returns true.
	 */
	public static final SequenceNumberResult error = make(Code.Error, Integer.MAX_VALUE, Long.MAX_VALUE,
			Integer.MIN_VALUE, Long.MIN_VALUE);

	public final IntInterval sequenceInterval;
	public final LongInterval timeInterval;

	private SequenceNumberResult(Code code, IntInterval sequenceInterval, LongInterval timeInterval) {
		super(code);
		this.sequenceInterval = sequenceInterval;
		this.timeInterval = timeInterval;
	}

	public static SequenceNumberResult make(Code code, int firstSeq, long firstTime, int lastSeq, long lastTime) {
		return new SequenceNumberResult(code, new IntInterval(firstSeq, lastSeq), new LongInterval(firstTime, lastTime));
	}

	@Override
	public String toString() {
		return "SequenceNumberResult " + code + ", " + sequenceInterval + ", " + timeInterval;
	}
}

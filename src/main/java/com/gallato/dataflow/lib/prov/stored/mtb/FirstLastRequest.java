/*
 * Computes the sequence and time bounds of stored data overlapping [fromTime, toTime] purely from
 * a type's availability info, without reading data blocks. setInfo widens the result bounds over
 * every overlapping range and always returns true, so the request finishes as soon as info is
 * known. The result is Done only if both ends were found to be covered, else NotComplete.
 */
package com.gallato.dataflow.lib.prov.stored.mtb;

import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.dataflow.lib.api.stored.SequenceNumberResult;
import com.gallato.dataflow.lib.api.stored.StoredDataResult;
import com.gallato.dataflow.lib.prov.stored.mtb.stream.Block;

public class FirstLastRequest extends Request {
	private static enum State { FindBest, FindTrue, FoundTrue  }
	/**
	 * Sentinel extremes, so the first overlapping range replaces them; they are returned unchanged
	 * if no range overlaps.
	 */
	private int resFromSeq = Integer.MAX_VALUE; 
	private int resToSeq = Integer.MIN_VALUE;
	private long resFromTime = Long.MAX_VALUE; 
	private long resToTime = Long.MIN_VALUE;
	private State fromState = State.FindBest;
	private State toState = State.FindBest;
	private final long fromTime;
	private final long toTime;

	public FirstLastRequest(final TypeDescriptor descriptor, final long fromTime, final long toTime) {
		super(descriptor);
		this.fromTime = fromTime;
		this.toTime = toTime;
	}

	@Override
	boolean setInfo(TypeInfo typeInfo) {
		for (TypeInfo.SeqTimeInfo info : typeInfo.getSeqTimeList()) {
			// fromTime counts as covered if it falls inside a range, or precedes a range whose
			// first sequence is at most 0, meaning nothing earlier exists.
			if ((info.earliest <= fromTime && fromTime <= info.latest) ||
					(fromTime < info.earliest && info.first <= 0)) {
				fromState = State.FoundTrue;
			}
			
			// Likewise toTime counts as covered past a range whose last sequence is
			// Integer.MAX_VALUE.
			if ((info.earliest <= toTime && toTime <= info.latest) ||
					(toTime > info.latest && info.last >= Integer.MAX_VALUE)) {
				toState = State.FoundTrue;
			}
				
			// For example, range times 100..200 with sequences 1..50 and a request for 150..300
			// overlap, so the result becomes times 100..200 and sequences 1..50.
			if (fromTime <= info.latest && toTime >= info.earliest) {
				if (info.earliest < resFromTime) resFromTime = info.earliest;
				if (info.latest > resToTime) resToTime = info.latest;
				if (info.first < resFromSeq) resFromSeq = info.first;
				if (info.last > resToSeq) resToSeq = info.last;
			}
		}
		
		return true;
	}

	@Override
	SequenceNumberResult errorResult() {
		return SequenceNumberResult.error;
	}

	@Override
	public SequenceNumberResult finishResult() {
		return SequenceNumberResult.make((fromState == State.FoundTrue && toState == State.FoundTrue)? StoredDataResult.Code.Done : StoredDataResult.Code.NotComplete, resFromSeq, resFromTime, resToSeq, resToTime);
	}

	@Override
	public String toString() {
		return "FirstLastRequest "+getDescriptor();
	}

	/**
	 * Block contents are never needed, so processing never finishes the request.
	 */
	boolean process(Block block_) {
		return false;
	}
}

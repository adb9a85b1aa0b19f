/*
 * Collects records of one type whose sequence numbers fall in requested intervals. `intervals`
 * always holds what is still outstanding: setInfo trims it to what is available, and each block
 * removes what it supplied, finishing the request when nothing remains. The result carries the
 * gathered records, the covered interval, and Done only if nothing is outstanding.
 */
package com.gallato.dataflow.lib.prov.stored.mtb;

import com.gallato.dataflow.lib.api.data.DataSequenceTimeBytes;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.dataflow.lib.api.stored.SequenceDataResult;
import com.gallato.dataflow.lib.api.stored.StoredDataResult;
import com.gallato.dataflow.lib.prov.stored.mtb.stream.Block;
import com.gallato.dataflow.lib.prov.stored.mtb.stream.SequenceDataBlock;
import com.gallato.util.lib.api.IntIntervals;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SequenceRequest extends Request {
	private final Collection<DataSequenceTimeBytes> resultList = new ArrayList<>();
	/**
	 * Union of every block part taken, reported with the data.
	 */
	private IntIntervals resultInterval = IntIntervals.empty;
	private IntIntervals intervals;
	private int limit;
	
	public SequenceRequest(final TypeDescriptor descriptor, final IntIntervals intervals, final int limit) {
		super(descriptor);
		this.intervals = intervals;
		this.limit = limit;
	}

	@Override
	boolean process(Block block_) {
		SequenceDataBlock block = (SequenceDataBlock)block_;

		IntIntervals blockInterval = new IntIntervals((int)block.getFirst(), (int)block.getLast());
		IntIntervals tmp = IntIntervals.intersection(intervals, blockInterval);
		if (!tmp.isEmpty()) {
			List<DataSequenceTimeBytes> data = block.getData();
			// When the whole block range is wanted, all its records are copied without checking
			// each sequence.
			if (tmp.equals(blockInterval)) {
				resultList.addAll(data);				
			} else {
				for (DataSequenceTimeBytes n : data) {
					// For example, with 10..20 outstanding and a block covering 15..30, only
					// records 15..20 are kept and 10..14 stays outstanding.
					if (tmp.contains((int)n.getSequence())) {
						resultList.add(n);
					}
				}
			}
			resultInterval = IntIntervals.union(resultInterval, tmp);
			intervals = IntIntervals.subtract(intervals, tmp);
			if (intervals.isEmpty()) return true;
		}
		
		return false;
	}

	@Override
	boolean setInfo(TypeInfo typeInfo) {
		intervals = IntIntervals.intersection(intervals, typeInfo.getIntervals());
		// Returning true finishes the request at once when none of the requested sequences exist.
		return intervals.isEmpty();
	}

	@Override
	SequenceDataResult errorResult() {
		return new SequenceDataResult(StoredDataResult.Code.Error);
	}

	@Override
	SequenceDataResult finishResult() {
		return new SequenceDataResult(resultList, resultInterval, intervals.isEmpty()? StoredDataResult.Code.Done : StoredDataResult.Code.NotComplete);
	}

	@Override
	public String toString() {
		return "SequenceRequest "+getDescriptor()+" "+intervals;
	}
}

package com.gallato.dataflow.lib.api.stored;

import com.gallato.dataflow.lib.api.data.DataSequenceTimeBytes;
import com.gallato.util.lib.api.IntIntervals;

import java.util.Collection;
import java.util.Collections;

/**
 * Records of a sequence type and the sequence intervals they cover (including ranges found to be
 * empty).
 */
public class SequenceDataResult extends StoredDataResult {

	public final Collection<DataSequenceTimeBytes> data;
	public final IntIntervals intervals;

	public SequenceDataResult(Code code) {
		this(Collections.<DataSequenceTimeBytes>emptyList(), IntIntervals.empty, code);
	}

	public SequenceDataResult(Collection<DataSequenceTimeBytes> data, IntIntervals intervals, Code code) {
		super(code);
		this.data = data;
		this.intervals = intervals;
	}

	@Override
	public String toString() {
		return "SequenceDataResult " + code + ", " + data.size() + " records, " + intervals;
	}
}

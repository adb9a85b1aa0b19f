/*
 * Collects statistics about a set of stream blocks: how many there are, the union of their
 * sequence ranges as int intervals, and one time-range entry per sequence block. addBlockInfo
 * counts every block, and only for a SequenceDataBlock does it also merge [first, last] into the
 * intervals and add a SeqTimeInfo. incBlockCount and addInterval update the same counter and
 * intervals on their own.
 */
package com.gallato.dataflow.lib.prov.stored.mtb;

import com.gallato.dataflow.lib.prov.stored.mtb.stream.Block;
import com.gallato.dataflow.lib.prov.stored.mtb.stream.SequenceDataBlock;
import com.gallato.util.lib.api.IntIntervals;

import java.util.ArrayList;
import java.util.Collection;

public class TypeInfo {

	private int blockCount = 0;
	private IntIntervals intervals = IntIntervals.empty;
	
	private final Collection<SeqTimeInfo> seqTimeList = new ArrayList<SeqTimeInfo>();
	
	public void incBlockCount() {
		blockCount++;
	}
	
	public int getBlockCount() {
		return blockCount;
	}
	
	public void addInterval(IntIntervals other) {
		intervals = IntIntervals.union(intervals, other);
	}
	
	public IntIntervals getIntervals() {
		return intervals;
	}
	
	public Collection<SeqTimeInfo> getSeqTimeList() {
		return seqTimeList;
	}
	
	//---------------------------------------------------------------------------------
	
	public void addBlockInfo(Block block) {
		blockCount++;
		if (block instanceof SequenceDataBlock) {
			SequenceDataBlock b = (SequenceDataBlock) block;
			// first and last are longs in the block and are cast to int here because IntIntervals
			// and SeqTimeInfo hold ints.
			int first = (int) b.getFirst();
			int last = (int) b.getLast();
			intervals = IntIntervals.union(intervals, new IntIntervals(first, last));
			seqTimeList.add(new SeqTimeInfo(first, last, b.getEarliest(), b.getLatest()));
		}
	}
	
	//---------------------------------------------------------------------------------
	
	public static class SeqTimeInfo {
		
		/**
		 * Copy of the first/last range and earliest/latest times of one SequenceDataBlock, in the
		 * order blocks were added.
		 */
		public final int first;
		public final int last;
		public final long earliest;
		public final long latest;
		
		public SeqTimeInfo(int first, int last, long earliest, long latest) {
			this.first = first;
			this.last = last;
			this.earliest = earliest;
			this.latest = latest;
		}
	}
}

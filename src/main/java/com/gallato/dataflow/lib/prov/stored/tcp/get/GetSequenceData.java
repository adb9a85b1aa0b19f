/*
 * Request for stored sequence data of one type, limited to a set of sequence-number intervals, a
 * maximum count and an optional first sequence number. After the descriptor, the payload holds
 * maxCount, one pair of ints (first, last) for each interval, and then the first sequence number,
 * with -1 standing for none. The static interval reader and writer are shared with the
 * sequence-data reply record.
 */
package com.gallato.dataflow.lib.prov.stored.tcp.get;

import com.gallato.asio.lib.api.record.IRecordHeader;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.dataflow.lib.api.stored.IStoredDataProvider;
import com.gallato.dataflow.lib.api.stored.SequenceDataResult;
import com.gallato.dataflow.lib.api.stored.StoredDataResult;
import com.gallato.util.lib.api.IntInterval;
import com.gallato.util.lib.api.IntIntervals;

import java.nio.ByteBuffer;

public class GetSequenceData extends GetBase<SequenceDataResult> {
    
    private final int maxCount;
    private final IntIntervals intervals;
    private final int firstSequenceNumber;
    private IStoredDataProvider.ISequenceDataCallback callback;

    public GetSequenceData(TypeDescriptor descriptor, IntIntervals intervals, Integer firstSequenceNumber, int maxCount) {
        this(descriptor, intervals, firstSequenceNumber, maxCount, null);
    }
    
    public GetSequenceData(TypeDescriptor descriptor, IntIntervals intervals, Integer firstSequenceNumber, int maxCount, IStoredDataProvider.ISequenceDataCallback callback) {
        super(descriptor);
        this.maxCount = maxCount;
        this.intervals = intervals;
        // A null first sequence number is stored as -1, so it can still be written as a plain int.
        this.firstSequenceNumber = firstSequenceNumber != null ?firstSequenceNumber.intValue() : -1;
        this.callback = callback;
    }
    
    public GetSequenceData(IRecordHeader header, ByteBuffer buffer, int maxCountLimit) {
        super(header, buffer);
        // The requested count is capped by the caller's limit, so a peer cannot ask for more than
        // the receiver allows.
        maxCount = Math.min(buffer.getInt(), maxCountLimit);
        // The interval count comes from the record size: with 3 intervals the payload is 4 + 24 +
        // 4 = 32 bytes, and (32 - 4) / 8 truncates 3.5 to 3, so the trailing 4-byte first sequence
        // number is not counted as an interval.
        intervals = readSequenceIntervals(buffer, (header.getRecordSize() - GetBase.sizeBase - 4) / 8);
        // The first sequence number is read only if at least 4 bytes remain in the buffer, and -1
        // is used otherwise.
        firstSequenceNumber = buffer.position() <= buffer.limit() - 4 ? buffer.getInt() : -1;
    }
    
    public static IntIntervals readSequenceIntervals(ByteBuffer buffer, int size) {
        IntIntervals x = IntIntervals.empty;
        // Each pair is merged with union, so overlapping pairs can yield fewer intervals than the
        // number of pairs read.
        while (size-- > 0)
            x = IntIntervals.union(x, new IntIntervals(buffer.getInt(), buffer.getInt()));
        return x;
    }


    public static void writeSequenceIntervals(ByteBuffer buffer, IntIntervals intervals) {
        // Each pass writes the head interval as first and last, then removes it, so one pair is
        // written for each interval, in head order.
        while (!intervals.isEmpty()) {
            IntInterval head = intervals.peekHead();
            buffer.putInt(head.getFirst());
            buffer.putInt(head.getLast());
            intervals = IntIntervals.subtract(intervals, new IntIntervals(head));
        }
    }

    public IntIntervals getIntervals() {
        return intervals;
    }

    public int getMaxCount() {
        return maxCount;
    }
    
    public Integer getFirstSequenceNumber() {
        // Both 0 and the -1 sentinel read back as null.
        return firstSequenceNumber <= 0 ? null : Integer.valueOf(firstSequenceNumber);
    }
    
    @Override
    protected void setAndNotify(SequenceDataResult data) {
        if (callback != null)
            callback.setSequenceData(data);
    }

    @Override
    public void setError() {
        setAndNotify(new SequenceDataResult(StoredDataResult.Code.Error));
    }


    @Override
    public int thisSize() {
        // 4 bytes for maxCount, 4 for the first sequence number, and 8 for each interval, so 2
        // intervals give 24.
        return 8 + intervals.count() * 8;
    }

    @Override
    public void thisToBuffer(ByteBuffer buffer) {
        buffer.putInt(maxCount);
        writeSequenceIntervals(buffer, intervals);
        buffer.putInt(firstSequenceNumber);
    }

    @Override
    public String toString() {
        return intervals + " max " + maxCount + " from " + getDescriptor();
    }

    @Override
    public int thisId() {
        return 538968064;
    }
}

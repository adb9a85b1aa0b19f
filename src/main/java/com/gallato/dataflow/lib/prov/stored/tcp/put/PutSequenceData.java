/*
 * Reply carrying sequence data for a request: a result code, an interval count, the intervals as
 * pairs of ints, and then length-prefixed data items. It reuses the interval reader and writer
 * from the sequence-data request. Decoding checks the interval count against the record size
 * before reading, then reads items until the remaining bytes are used up.
 */
package com.gallato.dataflow.lib.prov.stored.tcp.put;

import com.gallato.asio.lib.api.protocol.ProtocolException;
import com.gallato.asio.lib.api.record.IRecordHeader;
import com.gallato.dataflow.lib.api.data.DataSequenceTimeBytes;
import com.gallato.dataflow.lib.api.stored.SequenceDataResult;
import com.gallato.dataflow.lib.api.stored.StoredDataResult;
import com.gallato.dataflow.lib.prov.stored.tcp.get.GetSequenceData;
import com.gallato.util.lib.api.IntIntervals;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.LinkedList;

public class PutSequenceData extends PutBase<SequenceDataResult> {

    public PutSequenceData(int refNum, SequenceDataResult data) {
        super(refNum, data);
    }
    
    public PutSequenceData(IRecordHeader header, ByteBuffer buffer) {
        super(header, readData(header, buffer));
    }

    
    //--- PutBase method implementations ---
    
    @Override
    protected int thisSize() {
        SequenceDataResult result = getData();
        // 2 bytes for the code, 4 for the count and 8 for each interval, before the items: 2
        // intervals and one 10-byte item give 2 + 4 + 16 + 14 = 36.
        int size = 2 + 4 + result.intervals.count() * 8;
        for (DataSequenceTimeBytes d: result.data)
            size += d.size() + 4;
        return size;
    }

    @Override
    protected void thisToBuffer(ByteBuffer buffer) {
        SequenceDataResult result = getData();
        result.code.toBuffer(buffer);
        // The count is written before the pairs so that the reader knows how many pairs to read.
        buffer.putInt(result.intervals.count());
        GetSequenceData.writeSequenceIntervals(buffer, result.intervals);
        for (DataSequenceTimeBytes d: result.data) {
            buffer.putInt(d.size());
            d.to_buffer(buffer);
        }
    }

    @Override
    protected int thisId() {
        return 542113792;
    }

    
    //---
    
    private static SequenceDataResult readData(IRecordHeader header, ByteBuffer buffer) {
        StoredDataResult.Code code = StoredDataResult.Code.fromBuffer(buffer);
        int count = buffer.getInt();
        // A negative count, or one whose pairs could not fit in the record after the code and
        // count, is rejected before any pair is read.
        if (count < 0 || count > (header.getRecordSize() - (2 + 4)) / 8)
            throw new ProtocolException("PutSequenceData");
        IntIntervals intervals = GetSequenceData.readSequenceIntervals(buffer, count);
        // Remaining bytes start after the code, the count and the interval pairs, and every data
        // item is taken out of them.
        int remaining = header.getRecordSize() - (2 + 4 + intervals.count() * 8);
        Collection<DataSequenceTimeBytes> data = new LinkedList<DataSequenceTimeBytes>();
        while (remaining > 0) {
            int size = buffer.getInt();
            remaining -= 4 + size;
            data.add(new DataSequenceTimeBytes(buffer, size));
        }
        // A negative remainder means the last item claimed more bytes than the record holds.
        if (remaining < 0)
            throw new ProtocolException("PutLatestData");
        return new SequenceDataResult(data, intervals, code);
    }

}

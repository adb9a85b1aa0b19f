/*
 * Reply carrying a sequence-number interval and its matching time interval, plus a result code, in
 * a fixed 26-byte layout. The wire order is first and last sequence number (ints), then first and
 * last time (longs), then the code. Decoding reads that order and rebuilds the result with
 * SequenceNumberResult.make.
 */
package com.gallato.dataflow.lib.prov.stored.tcp.put;

import com.gallato.asio.lib.api.record.IRecordHeader;
import com.gallato.dataflow.lib.api.stored.SequenceNumberResult;
import com.gallato.dataflow.lib.api.stored.StoredDataResult;

import java.nio.ByteBuffer;

public class PutSequenceNumber extends PutBase<SequenceNumberResult> {

    public PutSequenceNumber(int refNum, SequenceNumberResult data) {
        super(refNum, data);
    }

    public PutSequenceNumber(IRecordHeader header, ByteBuffer buffer) {
        super(header, readData(buffer));
    }

    
    //--- PutBase method implementations ---

    @Override
    protected void thisToBuffer(ByteBuffer buffer) {
        SequenceNumberResult result = getData();
        buffer.putInt(result.sequenceInterval.getFirst());
        buffer.putInt(result.sequenceInterval.getLast());
        buffer.putLong(result.timeInterval.getFirst());
        buffer.putLong(result.timeInterval.getLast());
        result.code.toBuffer(buffer);
    }
    
    @Override
    protected int thisId() {
        return 546308096;
    }

    @Override
    protected int thisSize() {
        // Two ints and two longs (2 * 12 bytes), plus 2 bytes for the code, make 26.
        return 2 * (4 + 8) + 2;
    }
    
    
    //---
    
    private static SequenceNumberResult readData(ByteBuffer buffer) {
        int firstSeqNumber = buffer.getInt();
        int lastSeqNumber = buffer.getInt();
        long firstTime = buffer.getLong();
        long lastTime = buffer.getLong();
        StoredDataResult.Code code = StoredDataResult.Code.fromBuffer(buffer);
        // The wire order groups the sequence numbers and then the times, while make takes each
        // sequence number next to its time, so the arguments are reordered here.
        return SequenceNumberResult.make(code, firstSeqNumber, firstTime, lastSeqNumber, lastTime);
    }

}

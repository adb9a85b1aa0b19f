/*
 * Single-point form of the sequence-number reply: one sequence number, one time and the result
 * code, 14 bytes in all. Only the first end of each interval is written. On decoding, the one
 * sequence number and time become both ends of a zero-width interval.
 */
package com.gallato.dataflow.lib.prov.stored.tcp.put;

import com.gallato.asio.lib.api.protocol.RecordInfo;
import com.gallato.dataflow.lib.api.stored.SequenceNumberResult;
import com.gallato.dataflow.lib.api.stored.StoredDataResult;

import java.nio.ByteBuffer;

public class PutSequenceNumberV1 extends PutBase<SequenceNumberResult> {
    
    public PutSequenceNumberV1(int refNum, SequenceNumberResult data) {
        super(refNum, data);
    }

    public PutSequenceNumberV1(RecordInfo header, ByteBuffer buffer) {
        // Unlike the other reply classes, this constructor takes a RecordInfo rather than an
        // IRecordHeader.
        super(header, readData(buffer));
    }

    //--- PutBase method implementations ---

    @Override
    protected void thisToBuffer(ByteBuffer buffer) {
        SequenceNumberResult result = getData();
        buffer.putInt(result.sequenceInterval.getFirst());
        buffer.putLong(result.timeInterval.getFirst());
        // The code is written last, after the 4-byte sequence number and the 8-byte time.
        result.code.toBuffer(buffer);
    }

    @Override
    protected int thisId() {
        return 541065216;
    }

    @Override
    protected int thisSize() {
        return 4 + 8 + 2;
    }

    
    //---
    
    private static SequenceNumberResult readData(ByteBuffer buffer) {
        int seqNumber = buffer.getInt();
        long time = buffer.getLong();
        StoredDataResult.Code code = StoredDataResult.Code.fromBuffer(buffer);
        // The same sequence number and time are given as both first and last.
        return SequenceNumberResult.make(code, seqNumber, time, seqNumber, time);
    }
    
}

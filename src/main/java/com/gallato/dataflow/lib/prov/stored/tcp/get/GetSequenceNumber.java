/*
 * Request that asks which sequence numbers of one type were stored between two times, carrying
 * fromTime and toTime as two longs after the descriptor. The answer arrives through the optional
 * callback as a sequence interval. Instances decoded from a buffer read both times after the
 * descriptor and have no callback.
 */
package com.gallato.dataflow.lib.prov.stored.tcp.get;

import com.gallato.asio.lib.api.record.IRecordHeader;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.dataflow.lib.api.stored.IStoredDataProvider;
import com.gallato.dataflow.lib.api.stored.SequenceNumberResult;
import com.gallato.util.lib.api.TimeUtils;

import java.nio.ByteBuffer;

public class GetSequenceNumber extends GetBase<SequenceNumberResult> {
    
    private final long fromTime;
    private final long toTime;
    private IStoredDataProvider.ISequenceIntervalCallback callback;
    
    public GetSequenceNumber(TypeDescriptor descriptor, long fromTime, long toTime) {
        this(descriptor, fromTime, toTime, null);
    }
    
    public GetSequenceNumber(TypeDescriptor descriptor, long fromTime, long toTime, IStoredDataProvider.ISequenceIntervalCallback callback) {
        super(descriptor);
        this.fromTime = fromTime;
        this.toTime = toTime;
        this.callback = callback;
    }

    public GetSequenceNumber(IRecordHeader header, ByteBuffer buffer) {
        super(header, buffer);
        // The fields must be read in the same order that thisToBuffer writes them: fromTime, then
        // toTime.
        fromTime  = buffer.getLong();
        toTime    = buffer.getLong();
    }

    public long getFromTime() {
        return fromTime;
    }

    public long getToTime() {
        return toTime;
    }
    
    @Override
    protected void setAndNotify(SequenceNumberResult data) {
        if (callback != null)
            callback.setSequenceInterval(data);
    }

    @Override
    public void setError() {
        // The shared error result is sent to the callback, if one is set.
        setAndNotify(SequenceNumberResult.error);
    }
    
    @Override
    public void thisToBuffer(ByteBuffer buffer) {
        buffer.putLong(fromTime);
        buffer.putLong(toTime);
    }


    @Override
    public String toString() {
        // Shown as fromTime <= descriptor <= toTime, which reads as the type within the time
        // range.
        return   TimeUtils.formatDate(fromTime) 
               + " <= " + getDescriptor()
               + " <= "  + TimeUtils.formatDate(toTime);
    }


    @Override
    public int thisId() {
        return 545259520;
    }

    @Override
    public int thisSize() {
        return sizeLocal;
    }

    //--- Class fields ---
    private static final int sizeLocal = 2 * 8; // from time + to time
    /**
     * Full record size, descriptor plus both times: sizeBase + 16.
     */
    protected static final int sizeRecord = sizeBase + sizeLocal; 

}

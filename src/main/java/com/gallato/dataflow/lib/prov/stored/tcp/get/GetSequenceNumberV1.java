/*
 * Single-time form of the sequence-number request, carrying a time and a flag that selects the
 * first entry on or after that time or the last one on or before it. After the descriptor, the
 * payload is the time as a long, then the flag as a 2-byte short. This class does not override
 * setAndNotify, so a reply or an error handed to it reaches the base method, which does nothing.
 */
package com.gallato.dataflow.lib.prov.stored.tcp.get;

import com.gallato.asio.lib.api.record.IRecordHeader;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.dataflow.lib.api.stored.SequenceNumberResult;
import com.gallato.util.lib.api.TimeUtils;

import java.nio.ByteBuffer;

public class GetSequenceNumberV1 extends GetBase<SequenceNumberResult> {
    
    private final long time;
    private final boolean first;
    
    public GetSequenceNumberV1(TypeDescriptor descriptor, long time, boolean first) {
        super(descriptor);
        this.time = time;
        this.first = first;
    }

    public GetSequenceNumberV1(IRecordHeader header, ByteBuffer buffer) {
        super(header, buffer);
        time = buffer.getLong();
        // Any nonzero short reads as true, and only 0 reads as false.
        first = buffer.getShort() != 0;
    }

    public boolean requestFirst() {
        return first;
    }

    public long getTime() {
        return time;
    }

    @Override
    public void setError() {
        setAndNotify(SequenceNumberResult.error);
    }
    
    @Override
    public void thisToBuffer(ByteBuffer buffer) {
        buffer.putLong(time);
        // The flag is written as 1 or 0 in two bytes, matching the 2 counted in sizeLocal.
        buffer.putShort((short)(first ? 1 : 0));
    }

    @Override
    public String toString() {
        return (first ? "First on or after" : "Last on or before")
                + " " + TimeUtils.formatDate(time)
                + " for " + getDescriptor();
    }


    public int thisId() {
        return 537919488;
    }

    @Override
    public int thisSize() {
        return sizeLocal;
    }

    //--- Class fields ---
    private static final int sizeLocal = 8 + 2; // time + first/last flag
    /**
     * Full record size, descriptor plus 10 bytes of time and flag.
     */
    public static final int sizeRecord = sizeBase + sizeLocal; 

}

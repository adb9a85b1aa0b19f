/*
 * Reply carrying the latest data for a request: a result code followed by zero or more data items.
 * Each item is written as a 4-byte length and then its bytes. Decoding reads items until the byte
 * count from the header is used up, and rejects a record whose last item would run past that
 * count.
 */
package com.gallato.dataflow.lib.prov.stored.tcp.put;

import com.gallato.asio.lib.api.protocol.ProtocolException;
import com.gallato.asio.lib.api.record.IRecordHeader;
import com.gallato.dataflow.lib.api.data.DataLatestBytes;
import com.gallato.dataflow.lib.api.stored.LatestDataResult;
import com.gallato.dataflow.lib.api.stored.StoredDataResult;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.LinkedList;

public class PutLatestData extends PutBase<LatestDataResult> {

    public PutLatestData(int refNum, LatestDataResult data) {
        super(refNum, data);
    }

    public PutLatestData(IRecordHeader header, ByteBuffer buffer) {
        super(header, readData(header, buffer));
    }
    
    
    //--- PutBase method implementations ---

    @Override
    protected int thisSize() {
        // 2 bytes for the result code, plus a 4-byte length and the bytes of each item: items of
        // 10 and 6 bytes give 2 + 14 + 10 = 26.
        int size = 2;
        for (DataLatestBytes d: getData().data)
            size += d.size() + 4;
        return size;
    }

    @Override
    protected void thisToBuffer(ByteBuffer buffer) {
        LatestDataResult result = getData();
        result.code.toBuffer(buffer);
        for (DataLatestBytes d: result.data) {
            buffer.putInt(d.size());
            d.to_buffer(buffer);
        }
    }

    @Override
    protected int thisId() {
        return 543162368;
    }
    
    
    //---
    
    private static LatestDataResult readData(IRecordHeader header, ByteBuffer buffer) {
        StoredDataResult.Code code = StoredDataResult.Code.fromBuffer(buffer);
        // Bytes left after the 2-byte code, so a record of size 2 yields an empty collection.
        int remaining = header.getRecordSize() - 2;
        Collection<DataLatestBytes> data = new LinkedList<DataLatestBytes>();
        while (remaining > 0) {
            int size = buffer.getInt();
            // The length prefix and the item both count against the remaining bytes before the
            // item is read.
            remaining -= 4 + size;
            data.add(new DataLatestBytes(buffer, size));
        }
        // A negative remainder means the last item claimed more bytes than the record holds.
        if (remaining < 0)
            throw new ProtocolException("PutLatestData");
        return new LatestDataResult(data, code);
    }

}

/*
 * Wire record that pairs a subscription handle with an opaque byte payload. The body is the
 * payload alone, so the record size equals its length.
 */
package com.gallato.dataflow.lib.prov.live.tcp;

import com.gallato.asio.lib.api.protocol.RecordInfo;
import com.gallato.asio.lib.api.protocol.GallaToProtocol;
import com.gallato.asio.lib.api.record.IRecord;
import com.gallato.asio.lib.api.record.IRecordHeader;
import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.nio.ByteBuffer;

public class HandleWithData implements IRecord {
    private final int handle;
    private final byte[] bytes;

    public HandleWithData(int handle, byte[] bytes) {
        this.handle = handle;
        this.bytes = bytes;
    }
    
    public HandleWithData(IRecordHeader header, ByteBuffer buffer) {
        // The handle comes from the header through GallaToProtocol.getType, and the whole record
        // body becomes the payload.
        this(GallaToProtocol.getType(header),
             SerializationHelper.getBytes(buffer, header.getRecordSize()));
    }

    @Override public RecordInfo getHeader() {
        // The id is the handle ORed with 0x12000000, so handle 3 gives 0x12000003.
        return new RecordInfo(0x12000000 | handle, bytes.length);
    }
    
    @Override public void   toBuffer(ByteBuffer buffer) {
        buffer.put(bytes);
    }

    public int getHandle() {
        return handle;
    }
    
    public byte[] getBytes() {
        return bytes;
    }
}

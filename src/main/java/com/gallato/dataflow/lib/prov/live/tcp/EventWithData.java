/*
 * Wire record that carries an event UUID followed by an opaque byte payload, tagged with an
 * integer type. The body is the 16-byte UUID, then the payload, and the header size counts both.
 */
package com.gallato.dataflow.lib.prov.live.tcp;

import com.gallato.asio.lib.api.protocol.RecordInfo;
import com.gallato.asio.lib.api.record.IRecord;
import com.gallato.asio.lib.api.record.IRecordHeader;
import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

public class EventWithData implements IRecord {
    private final UUID event;
    private final int type;
    private final byte[] bytes;

    public EventWithData(UUID event, int type, byte[] bytes) {
        this.event = event;
        this.type = type;
        this.bytes = bytes;
    }
    
    /**
     * The payload length is the record size minus the 16 UUID bytes, so a 40-byte record leaves 24
     * payload bytes. The type is taken from the header id unchanged.
     */
    public EventWithData(IRecordHeader header, ByteBuffer buffer) {
        this(SerializationHelper.getUUID(buffer), header.getId(),
             SerializationHelper.getBytes(buffer, header.getRecordSize()-16));
    }

    @Override public RecordInfo getHeader() {
        // The id is the type ORed with 0x11000000, so type 5 gives 0x11000005.
        return new RecordInfo(0x11000000 | type, 16 + bytes.length);
    }
    
    @Override public void   toBuffer(ByteBuffer buffer) {
        SerializationHelper.putUUID(buffer, event);
        buffer.put(bytes);
    }

    public int getType() {
        return type;
    }

    public UUID getEvent() {
        return event;
    }

    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == null || !(obj instanceof EventWithData))
            return false;
        
        EventWithData e = (EventWithData)obj;
        
        // Compares the type, the UUID and the payload by content; a null UUID matches only another
        // null.
        return  (type == e.type &&
                 (event == e.event || (event != null && event.equals(e.event))) &&
                 (bytes == e.bytes || (bytes != null && Arrays.equals(bytes, e.bytes))));
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 11 * hash + type;
        // A null event contributes 0, so hashCode accepts the same null UUID that equals allows.
        hash = 11 * hash + (this.event != null ? this.event.hashCode() : 0);
        hash = 11 * hash + Arrays.hashCode(this.bytes);
        return hash;
    }    
}

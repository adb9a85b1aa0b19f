/*
 * Wire record that carries an EventRace followed by an opaque byte payload, tagged with an integer
 * type. The body is the EventRace's fixed EventRace.size bytes, then the payload. getHeader's size
 * and toBuffer's output follow this layout so the decoding constructor can read it back.
 */
package com.gallato.dataflow.lib.prov.live.tcp;

import com.gallato.asio.lib.api.protocol.RecordInfo;
import com.gallato.asio.lib.api.record.IRecord;
import com.gallato.asio.lib.api.record.IRecordHeader;
import com.gallato.dataflow.lib.api.data.EventRace;
import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class EventRaceWithData implements IRecord {
    private final EventRace event_race;
    private final int type;
    private final byte[] bytes;

    public EventRaceWithData(EventRace event_race, int type, byte[] bytes) {
        this.event_race = event_race;
        this.type = type;
        this.bytes = bytes;
    }
    
    /**
     * Decoding constructor: reads the EventRace first, then takes the record size minus
     * EventRace.size as the payload. The type is the header id exactly as received.
     */
    public EventRaceWithData(IRecordHeader header, ByteBuffer buffer) {
        this(new EventRace(buffer), header.getId(),
             SerializationHelper.getBytes(buffer, header.getRecordSize()-EventRace.size));
    }

    @Override public RecordInfo getHeader() {
        // The id is the type ORed with 0x10000000, so type 5 gives 0x10000005.
        return new RecordInfo(0x10000000 | type, EventRace.size + bytes.length);
    }
    
    @Override public void   toBuffer(ByteBuffer buffer) {
        event_race.to_buffer(buffer);
        buffer.put(bytes);
    }

    public int getType() {
        return type;
    }

    public EventRace getEventRace() {
        return event_race;
    }

    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == null || !(obj instanceof EventRaceWithData))
            return false;
        
        EventRaceWithData er = (EventRaceWithData)obj;
        
        // Equal when the type matches and both the EventRace and the payload contents match; a
        // null field equals only null.
        return  (type == er.type &&
                 (event_race == er.event_race || (event_race != null && event_race.equals(er.event_race))) &&
                 (bytes == er.bytes || (bytes != null && Arrays.equals(bytes, er.bytes))));
    }

    @Override
    public int hashCode() {
        // Combines the type, the EventRace and the payload contents. It agrees with equals because
        // the array is hashed by content.
        int hash = 7;
        hash = 31 * hash + type;
        hash = 31 * hash + event_race.hashCode();
        hash = 31 * hash + Arrays.hashCode(bytes);
        return hash;
    }
}

/*
 * Wire record asking to subscribe to or unsubscribe from one type descriptor. The body has four
 * fields: event UUID (16 bytes), race UUID (16), type as int (4) and the subscribe flag as short
 * (2). The decoding constructor reads them in the same order toBuffer writes them.
 */
package com.gallato.dataflow.lib.prov.live.tcp;

import com.gallato.asio.lib.api.protocol.RecordInfo;
import com.gallato.asio.lib.api.record.IRecord;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.dataflow.lib.prov.live.tcp.provider.LiveDataProviderTCP;
import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.nio.ByteBuffer;
import java.util.UUID;

public class LiveDataRequest implements IRecord {
    private final TypeDescriptor descriptor;
    private final boolean subscribe; ///< Subscribe to messages
    
    public LiveDataRequest(TypeDescriptor descriptor, boolean subscribe) {
        this.descriptor = descriptor;
        this.subscribe = subscribe;
    }
    
    public LiveDataRequest(ByteBuffer buffer) {
        UUID event      = SerializationHelper.getUUID(buffer);
        UUID race       = SerializationHelper.getUUID(buffer);
        int  type       = buffer.getInt();
        
        // A race read back as null gives a descriptor without a race, which mirrors toBuffer
        // writing null when the descriptor has none.
        descriptor = race == null ? new TypeDescriptor(event, type) : new TypeDescriptor(event, race, type);
        // Any nonzero flag means subscribe; toBuffer writes only 1 or 0.
        subscribe = buffer.getShort() != 0;
    }

    @Override public RecordInfo getHeader() {
        // The size is the sum of the four field widths, 38 bytes.
        return new RecordInfo(LiveDataProviderTCP.idLiveDataRequest, 16 + 16 + 4 + 2);
    }

    @Override public void   toBuffer(ByteBuffer buffer) {
        SerializationHelper.putUUID(buffer, descriptor.getEvent());
        SerializationHelper.putUUID(buffer, descriptor.hasRace() ? descriptor.getRace() : null);
        buffer.putInt(descriptor.getType());
        buffer.putShort((short)(subscribe ? 1 : 0));
    }

    public TypeDescriptor getDescriptor() { return descriptor; }
    public boolean subscribe() { return subscribe; }

    @Override
    public String toString() {
        return (subscribe ? "Subscribe to " : "Unsubscribe from ") + descriptor;
    }
    
}

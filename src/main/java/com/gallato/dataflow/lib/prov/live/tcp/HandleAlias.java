package com.gallato.dataflow.lib.prov.live.tcp;

import com.gallato.asio.lib.api.protocol.RecordInfo;
import com.gallato.asio.lib.api.record.IRecord;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;

import java.nio.ByteBuffer;

/**
 * Binds a handle to a descriptor; later HandleWithData records carry only the handle. Body: int32
 * handle, then the descriptor (event UUID, race UUID or zeros, int32 type).
 */
public class HandleAlias implements IRecord {
    private final int handle;
    private final TypeDescriptor descriptor;

    public HandleAlias(int handle, TypeDescriptor descriptor) {
        this.handle = handle;
        this.descriptor = descriptor;
    }

    public HandleAlias(ByteBuffer buffer) {
        this.handle = buffer.getInt();
        this.descriptor = new TypeDescriptor(buffer);
    }

    @Override public RecordInfo getHeader() {
        return new RecordInfo(0x03000000, 4 + TypeDescriptor.size);
    }

    @Override public void   toBuffer(ByteBuffer buffer) {
        buffer.putInt(handle);
        descriptor.toBuffer(buffer);
    }

    public int getHandle() {
        return handle;
    }

    public TypeDescriptor getTypeDescriptor() {
        return descriptor;
    }

    @Override
    public String toString() {
        return "Handle " + handle + " = " + descriptor;
    }
}

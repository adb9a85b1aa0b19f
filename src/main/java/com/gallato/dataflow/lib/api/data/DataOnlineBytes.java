/*
 * Wraps an IDataOnline record's payload as raw bytes, so the record can be carried as-is until a
 * typed class such as DataOnlineMessage decodes those bytes.
 */
package com.gallato.dataflow.lib.api.data;

import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.util.Arrays;

public class DataOnlineBytes extends IDataOnline
{
    public DataOnlineBytes(long timestamp, byte[] raw)
    {
        super(timestamp);
        this.bytes = raw;
    }

    /**
     * size counts the whole record; super reads the 8-byte timestamp, and the remaining size -
     * BASE_SIZE bytes become the payload.
     */
    public DataOnlineBytes(java.nio.ByteBuffer buffer, int size)
    {
        super(buffer);
        this.bytes = SerializationHelper.getBytesNotNull(buffer, size - BASE_SIZE);
    }

    public byte[] getBytes() { return bytes; }

    @Override protected int this_size()
    {
        // Only the payload is counted; size() in IDataOnline adds the timestamp.
        return bytes.length;
    }

    @Override protected void this_to_buffer(java.nio.ByteBuffer buffer)
    {
        buffer.put(bytes);
    }

    @Override public boolean equals(Object obj)
    {
        return obj != null && obj instanceof DataOnlineBytes && super.equals(obj) &&
            Arrays.equals(bytes, ((DataOnlineBytes)obj).bytes);
    }

    @Override public int hashCode() { return super.hashCode(); }

    @Override public int id() { return 49; }

    private final byte[] bytes;
}

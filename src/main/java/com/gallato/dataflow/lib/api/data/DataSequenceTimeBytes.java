package com.gallato.dataflow.lib.api.data;

import java.util.Arrays;

/**
 * Keeps a sequence-and-time record's payload as raw bytes so that typed classes such as
 * DataSequenceMessage can decode it later.
 */
public class DataSequenceTimeBytes extends IDataSequenceTime
{
    public DataSequenceTimeBytes(long sequence, long time, byte[] raw)
    {
        super(sequence, time);
        this.bytes = raw;
    }

    public DataSequenceTimeBytes(java.nio.ByteBuffer buffer, int size)
    {
        super(buffer);
        // size covers the whole record; super consumes the sequence and time fields, and the
        // payload array takes size minus seqTimeSize() bytes.
        bytes = new byte[size - seqTimeSize()];
        buffer.get(bytes);
    }

    public byte[] getBytes() { return bytes; }

    @Override public int id() { return 17; }

    @Override public int this_size()
    {
        // Only the payload is counted here; the sequence and time fields are not included.
        return bytes.length;
    }

    @Override public void this_to_buffer(java.nio.ByteBuffer buffer)
    {
        buffer.put(bytes);
    }

    @Override public boolean equals(Object obj)
    {
        return obj != null && obj instanceof DataSequenceTimeBytes && super.equals(obj) &&
            Arrays.equals(bytes, ((DataSequenceTimeBytes)obj).bytes);
    }

    @Override public int hashCode() { return super.hashCode(); }

    private final byte[] bytes;
}

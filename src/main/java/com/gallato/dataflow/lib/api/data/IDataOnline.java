/*
 * Base for records keyed only by a long timestamp. On the wire a record is the 8-byte timestamp
 * followed by a payload that subclasses size and write through this_size and this_to_buffer.
 * getDataOnlineBytes encodes just the payload into DataOnlineBytes, from which a typed subclass
 * such as DataOnlineMessage can be rebuilt.
 */
package com.gallato.dataflow.lib.api.data;

import com.gallato.util.lib.api.TimeUtils;

public abstract class IDataOnline implements IData
{
    public IDataOnline(long timestamp)
    {
        this.timestamp = timestamp;
    }

    public IDataOnline(java.nio.ByteBuffer buffer)
    {
        this.timestamp = buffer.getLong();
    }

    public long getTimestamp() { return timestamp; }

    public final int size()
    {
        // Adds the 8-byte timestamp to the subclass payload length.
        return this_size() + BASE_SIZE;
    }

    public final void to_buffer(java.nio.ByteBuffer buffer)
    {
        buffer.putLong(timestamp);
        this_to_buffer(buffer);
    }

    public DataOnlineBytes getDataOnlineBytes()
    {
        // The array holds only the payload, so this_to_buffer must write exactly this_size()
        // bytes.
        byte[] bytes = new byte[this_size()];
        this_to_buffer(java.nio.ByteBuffer.wrap(bytes));
        return new DataOnlineBytes(timestamp, bytes);
    }

    @Override public String toString()
    {
        return "time " + TimeUtils.formatDate(getTimestamp());
    }

    @Override public boolean equals(Object obj)
    {
        return obj != null && obj instanceof IDataOnline &&
            this.timestamp == ((IDataOnline)obj).timestamp;
    }

    @Override public int hashCode()
    {
        // Folds the 64-bit timestamp into an int by XOR-ing its high and low halves.
        return (int)(this.timestamp ^ (this.timestamp >>> 32));
    }

    protected abstract int this_size();
    protected abstract void this_to_buffer(java.nio.ByteBuffer buffer);

    private final long timestamp;

    protected static final int BASE_SIZE = 8;
}

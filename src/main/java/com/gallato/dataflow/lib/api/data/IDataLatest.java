/*
 * Base for records keyed by a UUID identifier and a long timestamp. On the wire a record is a
 * 24-byte header (the identifier, then the timestamp) followed by a payload that subclasses size
 * and write through this_size and this_to_buffer. getDataLatestBytes encodes only the payload and
 * hands it, with the header fields, to DataLatestBytes, from which each subclass's DataLatestBytes
 * constructor rebuilds the typed record.
 */
package com.gallato.dataflow.lib.api.data;

import com.gallato.util.lib.api.Comparators;
import com.gallato.util.lib.api.TimeUtils;
import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.util.UUID;

public abstract class IDataLatest implements IData
{
    public IDataLatest(UUID identifier, long timestamp)
    {
        this.identifier = identifier;
        this.timestamp = timestamp;
    }

    public IDataLatest(java.nio.ByteBuffer buffer)
    {
        this.identifier = SerializationHelper.getUUID(buffer);
        this.timestamp = buffer.getLong();
    }

    public long getTimestamp() { return this.timestamp; }

    public UUID getIdentifier() { return this.identifier; }

    public final int size()
    {
        // The full encoded length is the subclass payload plus the 24 header bytes.
        return this_size() + base_size;
    }

    public final void to_buffer(java.nio.ByteBuffer buffer)
    {
        // The header is written before the payload so that the buffer constructor can read the
        // identifier and timestamp first.
        SerializationHelper.putUUID(buffer, identifier);
        buffer.putLong(timestamp);
        this_to_buffer(buffer);
    }

    public DataLatestBytes getDataLatestBytes()
    {
        // The array is sized to the payload alone, so this_to_buffer must write exactly
        // this_size() bytes.
        byte[] bytes = new byte[this_size()];
        this_to_buffer(java.nio.ByteBuffer.wrap(bytes));
        return new DataLatestBytes(identifier, timestamp, bytes);
    }

    @Override public String toString()
    {
        return "id " + identifier + ", time " + TimeUtils.formatDate(getTimestamp());
    }

    @Override public boolean equals(Object obj)
    {
        // Any two IDataLatest records with the same timestamp and identifier match here;
        // subclasses add their own field checks.
        return obj != null && obj instanceof IDataLatest &&
            this.timestamp == ((IDataLatest)obj).timestamp &&
            Comparators.equalObjects(this.identifier, ((IDataLatest)obj).identifier);
    }

    @Override public int hashCode()
    {
        int hash = 7;
        hash = 47 * hash + (this.identifier != null ? this.identifier.hashCode() : 0);
        // Folds the 64-bit timestamp into an int by XOR-ing its high and low halves.
        hash = 47 * hash + (int)(this.timestamp ^ (this.timestamp >>> 32));
        return hash;
    }

    protected abstract int this_size();
    protected abstract void this_to_buffer(java.nio.ByteBuffer buffer);

    private final UUID identifier;
    private final long timestamp;

    /**
     * 16 bytes for the identifier and 8 for the timestamp.
     */
    protected static final int base_size = 24;
}

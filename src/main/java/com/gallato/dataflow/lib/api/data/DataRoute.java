/*
 * Stores a route as an ordered list of control-point UUIDs under an IDataLatest identifier and
 * timestamp. Its payload is just the UUIDs back to back, 16 bytes each, with no count; the
 * decoding constructor derives the count from the payload length.
 */
package com.gallato.dataflow.lib.api.data;

import com.gallato.util.lib.api.Comparators;
import com.gallato.util.lib.api.collection.CollectionUtils;
import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * DataRoute.
 *
 * A list of control points.
 *
 */

public class DataRoute extends IDataLatest
{
    public DataRoute(UUID id, long timestamp, List<UUID> controls)
    {
        super(id, timestamp);
        // The given list goes through CollectionUtils.getNonEmptyList before it is stored.
        points = CollectionUtils.getNonEmptyList(controls);
    }

    public DataRoute(DataLatestBytes data)
    {
        this(data.getIdentifier(), data.getTimestamp(), data.getBytes());
    }

    @Override public int id() {	return 35; }

    /**
     * Each control point is one 16-byte UUID, so three points make a 48-byte payload.
     */
    @Override public int this_size() { return points.size() * 16; }

    public List<UUID> getControls() { return points; }

    @Override public void this_to_buffer(java.nio.ByteBuffer buffer)
    {
        for (UUID p : points) SerializationHelper.putUUID(buffer, p);
    }

    @Override public String toString()
    {
        return "Route " + super.toString() + ", points " + points.size();
    }

    @Override public boolean equals(Object obj)
    {
        return obj != null && obj instanceof DataRoute &&
            super.equals(obj) &&
            Comparators.equalObjects(points, ((DataRoute)obj).points);
    }

    @Override public int hashCode() { return super.hashCode(); }

    private DataRoute(UUID id, long timestamp, java.nio.ByteBuffer buffer, int size)
    {
        super(id, timestamp);
        // A payload length that is not a whole number of UUIDs cannot be split into points, so it
        // is rejected with a ProtocolException.
        if (size % 16 != 0)
        {
            throw new com.gallato.asio.lib.api.protocol.ProtocolException("DataRoute");
        }
        // For a 48-byte payload n is 3, and the loop reads three UUIDs in order.
        int n = size / 16;
        points = new ArrayList<UUID>(n);
        while (n-- != 0)
        {
            points.add(SerializationHelper.getUUID(buffer));
        }
    }

    private DataRoute(UUID id, long timestamp, byte[] raw)
    {
        this(id, timestamp, java.nio.ByteBuffer.wrap(raw), raw.length);
    }

    private final List<UUID> points;
}

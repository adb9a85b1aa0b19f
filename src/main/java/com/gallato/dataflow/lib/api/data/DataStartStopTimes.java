/*
 * Records a start time and a stop time as an IDataLatest record with a 16-byte payload of two
 * longs, start first. It is either built from values, with a shared fixed identifier, or decoded
 * from a DataLatestBytes payload. Equality and hashing come from IDataLatest, so they use only the
 * identifier and the timestamp.
 */
package com.gallato.dataflow.lib.api.data;

import com.gallato.model.lib.api.data.IStartStopData;
import com.gallato.util.lib.api.TimeUtils;

import java.util.UUID;

public class DataStartStopTimes extends IDataLatest implements IStartStopData
{
    public DataStartStopTimes(long timestamp, long start_time, long stop_time)
    {
        // Each instance made from values gets the same static identifier, so any two with equal
        // timestamps compare equal whatever their start and stop times.
        super(dummy, timestamp);
        this.start = start_time;
        this.stop = stop_time;
    }

    public DataStartStopTimes(DataLatestBytes data)
    {
        super(data.getIdentifier(), data.getTimestamp());
		// The longs are read in the order this_to_buffer writes them, start before stop, with
		// ByteBuffer's default big-endian order on both sides.
		java.nio.ByteBuffer buffer = java.nio.ByteBuffer.wrap(data.getBytes());
        start = buffer.getLong();
        stop = buffer.getLong();
    }

    @Override public int id() { return 36; }

    protected int this_size() { return 16; }

    public long getStartTime() { return start; }
    public long getStopTime() { return stop; }

    protected void this_to_buffer(java.nio.ByteBuffer buffer)
    {
        buffer.putLong(start);
        buffer.putLong(stop);
    }

    private static String timeToString(long time)
    {
        // A time of 0 is shown as unknown rather than formatted as a date.
        return time == 0 ? "unknown" : TimeUtils.formatDate(time);
    }

    @Override public String toString()
    {
        return "start " + timeToString(getStartTime()) +
               ", stop " + timeToString(getStopTime()) +
               ", timestamp " + TimeUtils.formatDate(getTimestamp());
    }

    private static final UUID dummy = new UUID(0, 0);

    private final long start;
    private final long stop;
}

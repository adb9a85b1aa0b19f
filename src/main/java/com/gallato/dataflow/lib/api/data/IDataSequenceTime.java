/*
 * Holds the sequence number and time shared by the sequence records and fixes where they sit on
 * the wire. size and to_buffer are final: they add the 16-byte header to this_size and write both
 * longs before calling this_to_buffer, so a subclass sizes and writes only its body. The
 * ByteBuffer constructor reads the header in the same order, which leaves the buffer at the start
 * of the body.
 */
package com.gallato.dataflow.lib.api.data;

import com.gallato.util.lib.api.TimeUtils;

import java.util.Comparator;

/**
 * Base of the sequence types: a sequence number and a time (ms UTC), each an int64, followed by
 * the body of the subclass.
 */
public abstract class IDataSequenceTime implements IData
{
    /** Orders by sequence number only */
    public static final Comparator<IDataSequenceTime> sequenceComparator = new Comparator<IDataSequenceTime>() {
        @Override public int compare(IDataSequenceTime a, IDataSequenceTime b)
        {
            // Long.compare is used because subtracting two longs and casting to int could
            // overflow.
            return Long.compare(a.sequence, b.sequence);
        }
    };

    public IDataSequenceTime(long sequence, long time)
    {
        this.sequence = sequence;
        this.time = time;
    }

    public IDataSequenceTime(java.nio.ByteBuffer buffer)
    {
        this.sequence = buffer.getLong();
        this.time = buffer.getLong();
    }

    public long getSequence() { return sequence; }

    public long getTime() { return time; }

    public int seqTimeSize() { return seq_time_size; }

    public final int size()
    {
        return this_size() + seq_time_size;
    }

    public final void to_buffer(java.nio.ByteBuffer buffer)
    {
        buffer.putLong(sequence);
        buffer.putLong(time);
        this_to_buffer(buffer);
    }

    @Override public String toString()
    {
        return "seq " + sequence + ", time " + TimeUtils.formatDate(time);
    }

    @Override public boolean equals(Object obj)
    {
        // The subclass and body are ignored, so records of different types with equal sequence and
        // time are equal.
        return obj != null && obj instanceof IDataSequenceTime &&
            this.sequence == ((IDataSequenceTime)obj).sequence &&
            this.time == ((IDataSequenceTime)obj).time;
    }

    @Override public int hashCode()
    {
        int hash = 7;
        // XOR of the high and low 32 bits folds each long into an int, as Long.hashCode does.
        hash = 47 * hash + (int)(this.sequence ^ (this.sequence >>> 32));
        hash = 47 * hash + (int)(this.time ^ (this.time >>> 32));
        return hash;
    }

    protected abstract int this_size();
    protected abstract void this_to_buffer(java.nio.ByteBuffer buffer);

    private final long sequence;
    private final long time;

    private static final int seq_time_size = 16;
}

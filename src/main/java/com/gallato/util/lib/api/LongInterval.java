/*
 * Holds an immutable closed range of longs and formats it with Long.MIN_VALUE and Long.MAX_VALUE
 * shown as -inf and inf. The order of first and last is not checked.
 */
package com.gallato.util.lib.api;

public class LongInterval
{
    public static final long minusInfinity = Long.MIN_VALUE;
    public static final long plusInfinity = Long.MAX_VALUE;
    
    private final long first;
    private final long last;

    public LongInterval(long first, long last)
    {
        this.first = first;
        this.last = last;
    }

    public long getFirst()
    {
        return first;
    }

    public long getLast()
    {
        return last;
    }

    @Override
    public boolean equals(Object o)
    {
        boolean res = false;
        if (o != null && o instanceof LongInterval)
        {
            LongInterval p = (LongInterval) (o);
            res = first == p.first && last == p.last;
        }
        return res;
    }

    @Override
    public int hashCode()
    {
        // Folds each long to an int by XORing its high and low 32 bits, as Long.hashCode does,
        // then mixes first and last.
        return 83 * (581 + ((int)((first ^ (first >>> 32) )))) + ((int)(last ^ (last >>> 32)));
    }

    private static String formatLong(long val)
    {
        return val == minusInfinity ? "-inf" : val == plusInfinity ? "inf" : Long.toString(val);
    }

    /**
     * For example, format(Long.MIN_VALUE, 5) gives "(-inf,5)".
     */
    public static String format(long first, long last)
    { // TODO: check formating of integer
        return '(' + formatLong(first) + ',' + formatLong(last) + ')';
    }

    @Override
    public String toString()
    {
        return format(first, last);
    }
}

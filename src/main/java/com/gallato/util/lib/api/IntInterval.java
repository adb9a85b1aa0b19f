/*
 * Immutable pair of int bounds with value equality and a string form.
 */
package com.gallato.util.lib.api;

/**
 * Closed interval of ints. MIN_VALUE and MAX_VALUE print as -inf and inf.
 */
public class IntInterval
{
    private final int first;
    private final int last;

    public IntInterval(int first, int last)
    {
        this.first = first;
        this.last = last;
    }

    public int getFirst()
    {
        return first;
    }

    public int getLast()
    {
        return last;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof IntInterval && first == ((IntInterval) o).first && last == ((IntInterval) o).last;
    }

    @Override
    public int hashCode()
    {
        // Example: first 0 and last 0 give 83 × 581 = 48,223; equal intervals give equal codes, as
        // equals requires.
        return 83 * (581 + first) + last;
    }

    private static String formatInt(int val)
    {
        return val == Integer.MIN_VALUE ? "-inf" : val == Integer.MAX_VALUE ? "inf" : Integer.toString(val);
    }

    public static String format(int first, int last)
    {
        // Example: format(Integer.MIN_VALUE, 5) gives "(-inf,5)"; the char plus String makes the
        // whole expression a String.
        return '(' + formatInt(first) + ',' + formatInt(last) + ')';
    }

    @Override
    public String toString()
    {
        return format(first, last);
    }
}

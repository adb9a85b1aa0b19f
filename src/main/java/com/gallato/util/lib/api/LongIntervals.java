/*
 * Keeps a set of longs as sorted, disjoint, closed ranges in one array of start/end pairs. It uses
 * the same single-pass merges as IntIntervals for union, intersection and subtraction, but with
 * 64-bit bounds. The static operations build a new array; the instance union and subtract adopt
 * its array and size. Only the first size entries of vals count, so equals, hashCode and toString
 * ignore spare capacity.
 */
package com.gallato.util.lib.api;

public class LongIntervals
{
    public static final LongIntervals empty = new LongIntervals(null, 0);
    public static final LongIntervals all = new LongIntervals(Long.MIN_VALUE, Long.MAX_VALUE);

    /**
     * Inclusive bounds as start/end pairs, ascending; the array may be longer than size, or null
     * when the set is empty.
     */
    private long[] vals;
    /**
     * Used entries in vals, twice the interval count.
     */
    private int size;

    private LongIntervals(long[] vals, int size)
    {
        this.vals = vals;
        this.size = size;
    }

    public LongIntervals(long first, long last)
    {
        // first > last gives the empty set.
        this(first <= last ? new long[] { first, last } : null, first <= last ? 2 : 0); // last may be Long.MAX_VALUE
    }

    public LongIntervals(LongInterval iv)
    {
        this(iv.getFirst(), iv.getLast());
    }

    public boolean isEmpty()
    {
        return size == 0;
    }

    public long[] asArray()
    {
        // Returns a copy trimmed to the used pairs, or null when the set is empty.
        return size == 0 ? null : java.util.Arrays.copyOf(vals, size);
    }

    public int count()
    {
        return size / 2;
    }

    /**
     * At an even index it stops if posx is before that start; at the following odd index it stops
     * if posx is within that end. For (10,20)(40,50), posx 45 ends at index 3 and gives (40,50),
     * while posx 30 ends at index 2 and gives null.
     */
    public LongInterval enclosing(long posx)
    {
        int posi = 0;
        for (; posi != size; ++posi)
        {
            if (posx < vals[posi])
                break;
            ++posi;
            if (posx <= vals[posi])
                break;
        }
        // an odd position means posx lies inside the interval ending at posi
        return posi % 2 == 0 ? null : new LongInterval(vals[posi - 1], vals[posi]);
    }

    public boolean contains(long val)
    {
        return enclosing(val) != null;
    }

    public LongInterval peekHead()
    {
        return isEmpty() ? null : new LongInterval(vals[0], vals[1]);
    }

    public LongInterval peekTail()
    {
        return isEmpty() ? null : new LongInterval(vals[size - 2], vals[size - 1]);
    }

    public void union(LongIntervals intervals)
    {
        // If this set is empty, the argument's array is taken over without copying.
        LongIntervals res = union(this, intervals);
        vals = res.vals;
        size = res.size;
    }

    /**
     * Takes the interval with the smaller start next and grows the open range while the next
     * interval starts no later than last + 1. A gap flushes the range. For example, (1,2)(10,12)
     * with (3,6) gives (1,6)(10,12). An empty input returns the other argument itself.
     */
    public static LongIntervals union(LongIntervals intervals1, LongIntervals intervals2)
    {
        if (intervals2.size == 0)
            return intervals1;
        if (intervals1.size == 0)
            return intervals2;

        long[] res = new long[intervals1.size + intervals2.size]; // TODO: check int overflow
        int pos1 = 0;
        long first = 0;
        // last below first marks that no range is open yet.
        long last = -1;
        int pos2 = 0;
        int posi = 0;
        // Ends at Long.MAX_VALUE because no range can grow past it and last + 1 would wrap.
        while ((pos1 < intervals1.size || pos2 < intervals2.size) && last != Long.MAX_VALUE)
        {
            long first1, last1;
            if (pos2 == intervals2.size || (pos1 < intervals1.size && intervals1.vals[pos1] < intervals2.vals[pos2]))
            {
                first1 = intervals1.vals[pos1];
                last1 = intervals1.vals[pos1 + 1];
                pos1 += 2;
            }
            else
            {
                first1 = intervals2.vals[pos2];
                last1 = intervals2.vals[pos2 + 1];
                pos2 += 2;
            }
            if (first > last)
            {
                // no current interval yet
                first = first1;
                last = last1;
            }
            else if (first1 > last + 1)
            {
                res[posi++] = first;
                res[posi++] = last;
                first = first1;
                last = last1;
            }
            else if (last1 >= last + 1)
                last = last1;
        }
        // Emits the range still open after the loop.
        res[posi++] = first;
        res[posi++] = last;
        return new LongIntervals(res, posi);
    }

    /**
     * At each step, takes the interval that ends first and clips its start to the other current
     * interval's start; if that start lies beyond its end, there is no overlap. For example,
     * (0,10) with (5,20) gives (5,10).
     */
    public static LongIntervals intersection(LongIntervals intervals1, LongIntervals intervals2)
    {
        if (intervals1.size == 0 || intervals2.size == 0)
            return new LongIntervals(null, 0);

        long[] res = new long[intervals1.size + intervals2.size]; // TODO: check int overflow
        int pos1 = 0;
        int pos2 = 0;
        int posi = 0;
        while (pos1 < intervals1.size && pos2 < intervals2.size)
        {
            long first1, last1, first2;
            // Only the interval that ends sooner is consumed; the longer one may overlap further
            // intervals.
            if (intervals1.vals[pos1 + 1] <= intervals2.vals[pos2 + 1])
            {
                first1 = intervals1.vals[pos1];
                last1 = intervals1.vals[pos1 + 1];
                first2 = intervals2.vals[pos2];
                pos1 += 2;
            }
            else
            {
                first1 = intervals2.vals[pos2];
                last1 = intervals2.vals[pos2 + 1];
                first2 = intervals1.vals[pos1];
                pos2 += 2;
            }
            if (first2 <= first1)
            {
                res[posi++] = first1;
                res[posi++] = last1;
            }
            else if (first2 > last1)
                continue;
            else
            {
                res[posi++] = first2;
                res[posi++] = last1;
            }
        }
        return new LongIntervals(res, posi);
    }

    public void subtract(LongIntervals intervals)
    {
        LongIntervals res = subtract(this, intervals);
        vals = res.vals;
        size = res.size;
    }

    /**
     * Cuts each interval of intervals1 by the removed intervals in order, keeping a current piece
     * [first, last]. For example, (0,100) minus (10,20)(90,200) emits (0,9), then (21,89), and
     * loads no further interval. An empty intervals2 returns intervals1 itself.
     */
    public static LongIntervals subtract(LongIntervals intervals1, LongIntervals intervals2)
    {
        if (intervals1.size == 0)
            return new LongIntervals(null, 0);
        if (intervals2.size == 0)
            return intervals1;

        long[] res = new long[intervals1.size + intervals2.size]; // TODO: check int overflow
        int pos1 = 2; // next interval of intervals1 to process
        int pos2 = 0;
        // The piece starts as the first interval of intervals1.
        long first = intervals1.vals[0];
        long last = intervals1.vals[1];
        int posi = 0;
        while (true)
        {
            // Once the removed intervals are used up, the piece and all remaining intervals of
            // intervals1 are kept unchanged.
            if (pos2 == intervals2.size)
            {
                res[posi++] = first;
                res[posi++] = last;
                for (; pos1 < intervals1.size; pos1 += 2)
                {
                    res[posi++] = intervals1.vals[pos1];
                    res[posi++] = intervals1.vals[pos1 + 1];
                }
                break;
            }
            // The removed interval lies wholly before the piece and is skipped.
            if (intervals2.vals[pos2 + 1] < first)
                pos2 += 2;
            else if (intervals2.vals[pos2 + 1] < last)
            {
                // The removed interval ends inside the piece: the part before it is kept, and the
                // piece resumes after its end.
                if (intervals2.vals[pos2] > first)
                {
                    res[posi++] = first;
                    res[posi++] = intervals2.vals[pos2] - 1;
                }
                first = intervals2.vals[pos2 + 1] + 1;
                pos2 += 2;
            }
            else
            {
                // The removed interval covers through the piece's end: the part before its start
                // is kept, or the whole piece if it starts past last. pos2 is not advanced,
                // because the same removed interval can also cut the next interval of intervals1.
                if (intervals2.vals[pos2] > first)
                {
                    res[posi++] = first;
                    res[posi++] = intervals2.vals[pos2] <= last ? (intervals2.vals[pos2] - 1) : last;
                }
                if (pos1 == intervals1.size)
                    break;
                first = intervals1.vals[pos1];
                last = intervals1.vals[pos1 + 1];
                pos1 += 2;
            }
        }
        return new LongIntervals(res, posi);
    }

    @Override
    public boolean equals(Object o)
    {
        // Compares only the used entries of vals.
        if (o == null || !(o instanceof LongIntervals))
            return false;
        LongIntervals p = (LongIntervals) (o);
        if (size != p.size)
            return false;
        for (int i = 0; i < size; ++i)
            if (vals[i] != p.vals[i])
                return false;
        return true;
    }

    @Override
    public int hashCode()
    {
        // An empty set hashes to 0; otherwise each long is folded by XORing its halves, as
        // Long.hashCode does.
        if (size == 0)
            return 0;
        int h = 1;
        for (int i = 0; i < size; ++i)
            h = 31 * h + ((int)(vals[i] ^ (vals[i] >>> 32)));
        return h;
    }

    @Override public String toString()
    {
        // Prints () when empty; otherwise intervals are separated by single spaces.
        if (size == 0)
            return "()";
        String s = new String();
        for (int pos = 0; pos + 1 < size; pos += 2)
        {
            if (!s.isEmpty())
                s += " ";
            s += LongInterval.format(vals[pos], vals[pos + 1]);
        }
        return s;
    }
}

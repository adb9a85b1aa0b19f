/*
 * Keeps a set of integers as sorted, disjoint, closed ranges, packed into one int array as
 * start/end pairs, and combines such sets by union, intersection and subtraction. Each static set
 * operation walks both pair lists once, in ascending order, and writes into a new array sized for
 * both inputs. So only the first size entries of vals are meaningful. The instance union and
 * subtract adopt the result's array and size. enclosing and contains scan the pairs linearly, and
 * equals, hashCode and toString read only the used prefix.
 */
package com.gallato.util.lib.api;

import java.util.Arrays;

public class IntIntervals
{
	/**
	 * Shared instances; createEmpty returns a new empty object on each call instead.
	 */
	public static final IntIntervals empty = new IntIntervals(null, 0);
	public static final IntIntervals all = new IntIntervals(Integer.MIN_VALUE, Integer.MAX_VALUE);
	
	/**
	 * Inclusive bounds laid out as start0, end0, start1, end1, and so on, ascending; the array can
	 * be longer than size, and is null for sets built empty.
	 */
	private int[] vals;
	/**
	 * Count of used entries in vals, always twice the number of intervals.
	 */
	private int size;
	
	private IntIntervals(int[] vals, int size)
	{
		this.vals = vals;
		this.size = size;
	}
	
	public IntIntervals()
	{
		this(null, 0);
	}	
	
	/**
	 * An inverted range (first > last) yields the empty set instead of failing.
	 */
	public IntIntervals(int first, int last)
	{
		this(first <= last ? new int[] { first, last } : null, first <= last ? 2 : 0); // last may be Integer.MAX_VALUE
	}
	
	public static IntIntervals createEmpty()
	{
		return new IntIntervals(null, 0);
	}
	
	public IntIntervals(IntInterval iv)
	{
		this(iv.getFirst(), iv.getLast());
	}
	
	public boolean isEmpty()
	{
		return size == 0;
	}
	
	public int size()
	{
		// Returns the number of intervals, not the number of stored ints.
		return size/2;
	}
	
	public int[] asArray()
	{
		// A copy trimmed to the used pairs, or null rather than an empty array.
		return size == 0 ? null : Arrays.copyOf(vals, size);
	}
	
	public int count() // TODO: remove this duplicate
	{
		return size/2;
	}
	
	/**
	 * Adds last - first + 1 for each interval in long arithmetic, so the all set gives 4294967296
	 * without overflow.
	 */
	public long totalWidth()
	{
		long l = 0;
		for (int i = 0; i < size; i+=2)
			l += ((long) vals[i + 1] - vals[i] + 1L);
		return l;
	}
	
	/**
	 * Steps through the bounds: at an even index it stops if posx is before that start, otherwise
	 * it moves to the end and stops if posx is within it. For vals (1,3)(7,9), posx 8 stops at odd
	 * index 3 and gives (7,9); posx 5 stops at even index 2 and gives null.
	 */
	public IntInterval enclosing(int posx)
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
		return posi % 2 == 0 ? null : new IntInterval(vals[posi - 1], vals[posi]);
	}
	
	public boolean contains(int val)
	{
		return enclosing(val) != null;
	}
	
	public IntInterval peekHead()
	{
		return isEmpty() ? null : new IntInterval(vals[0], vals[1]);
	}
	
	/**
	 * Returns the first interval whose end is at least firstVal, with its start raised to
	 * firstVal. For (1,3)(7,9) and firstVal 8, this gives (8,9). A null firstVal gives the first
	 * interval unchanged.
	 */
	public IntIntervals peekHead(Integer firstVal)
	{
		if (isEmpty())
			return null;
		if (firstVal == null)
			return new IntIntervals(vals[0], vals[1]);

		for(int i=0; i < size(); i++) {
			if (vals[i*2+1] >= firstVal) {
				return new IntIntervals(Math.max(firstVal, vals[i*2]), vals[i*2+1]);
			}
		}
		// No interval reaches firstVal, so the first interval is returned unclipped.
		return new IntIntervals(vals[0], vals[1]);
	}
	
	public IntInterval peekTail()
	{
		return isEmpty() ? null : new IntInterval(vals[size - 2], vals[size - 1]);
	}
	
	public void union(IntIntervals intervals)
	{
		// When this set is empty, the argument's own array is taken over, not copied.
		IntIntervals res = union(this, intervals);
		vals = res.vals;
		size = res.size;
	}
	
	/**
	 * Always takes the input interval with the smaller start next and grows the open range [first,
	 * last] while the next interval starts at most at last + 1; otherwise it emits the open range.
	 * For example, (1,3)(8,9) with (4,5) gives (1,5)(8,9), because 4 ≤ 3+1 merges the touching
	 * ranges. If either input is empty, the other argument itself is returned.
	 */
	public static IntIntervals union(IntIntervals intervals1, IntIntervals intervals2)
	{
		if (intervals2.size == 0)
			return intervals1;
		if (intervals1.size == 0)
			return intervals2;
		
		int[] res = new int[intervals1.size + intervals2.size]; // TODO: check int overflow
		int pos1 = 0;
		int first = 0;
		// first 0 and last -1 mean that no range is open yet.
		int last = -1;
		int pos2 = 0;
		int posi = 0;
		// Stops once last is Integer.MAX_VALUE: nothing can extend past it, and last + 1 would
		// wrap around.
		while ((pos1 < intervals1.size || pos2 < intervals2.size) && last != Integer.MAX_VALUE)
		{
			int first1, last1;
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
		// Flushes the range that is still open when the loop ends.
		res[posi++] = first;
		res[posi++] = last;
		return new IntIntervals(res, posi);
	}
	
	/**
	 * Each step takes whichever current interval ends first, as (first1, last1), and compares it
	 * with the other interval's start, first2. Their overlap is [max(first1, first2), last1] when
	 * first2 ≤ last1. For example, (1,5) with (3,8) gives (3,5).
	 */
	public static IntIntervals intersection(IntIntervals intervals1, IntIntervals intervals2)
	{
		if (intervals1.size == 0 || intervals2.size == 0)
			return createEmpty();
				
		int[] res = new int[intervals1.size + intervals2.size]; // TODO: check int overflow
		int pos1 = 0;		
		int pos2 = 0;
		int posi = 0;
		while (pos1 < intervals1.size && pos2 < intervals2.size)
		{
			int first1, last1, first2;
			// Only the interval that ends sooner advances, because the other one may still overlap
			// later intervals.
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
		return new IntIntervals(res, posi);
	}
	
	public void subtract(IntIntervals intervals)
	{
		IntIntervals res = subtract(this, intervals);
		vals = res.vals;
		size = res.size;
	}
	
	public static IntIntervals subtract(IntIntervals intervals1, IntIntervals intervals2)
	{
		if (intervals1.size == 0)
			return createEmpty();
		if (intervals2.size == 0)
			return intervals1;
				
		int[] res = new int[intervals1.size + intervals2.size]; // TODO: check int overflow
		// The current piece of intervals1 still being cut starts as its first interval.
		int pos1 = 2; // next interval of intervals1 to process
		int pos2 = 0;
		int first = intervals1.vals[0];
		int last = intervals1.vals[1];
		int posi = 0;
		while (true)
		{
			// With no intervals left to remove, the current piece and every remaining interval of
			// intervals1 are copied unchanged.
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
			// The removed interval ends before the piece starts, so it is skipped.
			if (intervals2.vals[pos2 + 1] < first)
				pos2 += 2;
			else if (intervals2.vals[pos2 + 1] < last)
			{
				// The removed interval ends inside the piece, so the part left of it is kept and
				// the piece restarts just after its end. For (1,10) minus (3,4), this emits (1,2),
				// then (5,10) once the removed list runs out.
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
				// The removed interval reaches or passes the piece's end, so only the part left of
				// it is kept (the whole piece if it starts after last). The next interval of
				// intervals1 is then loaded without advancing pos2, because the same removed
				// interval may cover it too.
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
		return new IntIntervals(res, posi);
	}
	
	@Override
	public boolean equals(Object o)
	{
		// Compares only the used entries, so spare capacity in vals never affects equality.
		if (o == null || !(o instanceof IntIntervals))
			return false;
		IntIntervals p = (IntIntervals)(o);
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
		// Hashes the same used entries that equals compares, so equal sets get equal codes.
		int h = 0;
		for (int i = 0; i < size; ++i)
			h = 31 * h + vals[i];
		return h;
	}
	
	@Override public String toString()
	{
		// Intervals are joined by single spaces, and an empty set prints as ().
		if (size == 0)
			return "()";
		String s = new String();
		for (int pos = 0; pos + 1 < size; pos += 2)
		{
			if (s.length() != 0)
				s += " ";
			s += IntInterval.format(vals[pos], vals[pos + 1]);
		}
		return s;
	}

    /**
     * Spans from the lowest start to the highest end, with gaps included; an empty set yields the
     * sentinels from getFirst and getLast.
     */
    public IntInterval getMinMaxInterval() {
        return new IntInterval(getFirst(), getLast());
    }

	/**
	 * Integer.MAX_VALUE stands for an empty set.
	 */
	public int getFirst(){
		if (size() > 0)
			return vals[0];
		else
			return Integer.MAX_VALUE;
	}
	
	/**
	 * 0 stands for an empty set; size()*2-1 is the last used entry.
	 */
	public int getLast(){
		if (size() > 0)
			return vals[size()*2-1];
		else
			return 0;
	}
	
	/**
	 * Returns 1 minus the summed undone widths over the total's span. For total (0,100) and undone
	 * (0,25), this is 1 - 25/100 = 0.75.
	 */
	public static float calculateProgress(IntIntervals _total, IntIntervals _undone){
		int totalFirst = _total.getFirst();
		int totalLast = _total.getLast();		
		// These are the values getFirst and getLast return for an empty total.
		if (totalFirst == Integer.MAX_VALUE || totalLast == 0)
			return 1; //total is empty so we are done
		else {
			int remainingWidth = 0;
			for (int i = 0; i < _undone.size(); i++) {
				// Each undone width is end minus start, without the +1 that totalWidth adds.
				remainingWidth += _undone.vals[2*i+1] - _undone.vals[2*i];
			}
			return 1 - (remainingWidth / (float)(totalLast-totalFirst));
		}
	}

	/**
	 * One IntInterval per pair, in ascending order.
	 */
	public IntInterval[] getIntervals() {
		IntInterval[] intervals = new IntInterval[size()];
		for (int i=0; i < size(); i++) {
			intervals[i] = new IntInterval(vals[i*2], vals[i*2+1]);
		}
		return intervals;
	}
}

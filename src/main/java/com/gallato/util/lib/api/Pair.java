/*
 * Holds two values, either of which may be null, and compares and hashes each element in a
 * null-safe way.
 */
package com.gallato.util.lib.api;

public class Pair<First, Second>
{
	private final First one;
	private final Second two;
		
	public Pair(First one, Second two)
	{
		this.one = one;
		this.two = two;
	}
	
	public static <T1, T2> Pair<T1, T2> make(T1 one, T2 two)
	{
		return new Pair<>(one, two);
	}
	
	public First first()
	{
		return one;
	}

	public Second second()
	{
		return two;
	}

	@Override public String toString()
	{
		// A null element prints as "null", so make(1, null) prints "(1,null)".
		return '(' + (one != null ? one.toString() : null) + ',' + (two != null ? two.toString() : null) + ')';
	}
	
	@Override public boolean equals(Object o)
	{
		boolean res = false;
		if (o != null && o instanceof Pair)
		{
			Pair p = (Pair)(o);
			// Elements match when they are the same reference, including both null, or when equals
			// says so.
			res = (one == p.one  || (one != null && one.equals(p.one))) && (two == p.two  || (two != null && two.equals(p.two)));
		}
		return res;
	}
	
	@Override public int hashCode()
	{
		// A null element contributes 0 to the hash.
		return 47 * (one != null ? one.hashCode() : 0) + (two != null ? two.hashCode() : 0);
	}
}

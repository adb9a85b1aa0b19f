package com.gallato.util.lib.api;

import java.util.List;
import java.util.UUID;

/**
 * Null-safe comparisons used by the equals and compareTo methods of the data classes.
 */
public class Comparators {

	public static int compareLongs(long a, long b) {
		return a < b ? -1 : (a == b ? 0 : 1);
	}

	/**
	 * Null sorts first.
	 */
	public static int compareUUIDs(UUID a, UUID b) {
		if (a == null || b == null) {
			return a == b ? 0 : (a == null ? -1 : 1);
		}
		return a.compareTo(b);
	}

	public static boolean equalObjects(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	public static <T> boolean equalLists(List<T> a, List<T> b) {
		return equalObjects(a, b);
	}
}

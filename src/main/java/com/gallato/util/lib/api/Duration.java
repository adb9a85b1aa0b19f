/*
 * Pairs an amount with a unit whose size in milliseconds the enum holds; comparison converts both
 * sides to milliseconds.
 */
package com.gallato.util.lib.api;

/**
 * An amount of time in a unit.
 */
public class Duration implements Comparable<Duration> {
	public enum Unit {
		MILLISECONDS(1L), SECONDS(1000L), MINUTES(60 * 1000L), HOURS(60 * 60 * 1000L), DAYS(24 * 60 * 60 * 1000L);

		private final long millis;

		Unit(long millis) {
			this.millis = millis;
		}
	}

	public static final Duration forever = new Duration(Long.MAX_VALUE, Unit.MILLISECONDS);

	private final long amount;
	private final Unit unit;

	public Duration(long amount, Unit unit) {
		this.amount = amount;
		this.unit = unit;
	}

	/**
	 * Saturates at Long.MAX_VALUE.
	 */
	public long inMillis() {
		// Example: 5 DAYS is 5 × 86,400,000 = 432,000,000 ms; an amount above MAX_VALUE / unit
		// size would overflow, so MAX_VALUE is returned.
		return amount > Long.MAX_VALUE / unit.millis ? Long.MAX_VALUE : amount * unit.millis;
	}

	@Override
	public int compareTo(Duration other) {
		return Long.compare(inMillis(), other.inMillis());
	}

	@Override
	public String toString() {
		return amount + " " + unit;
	}
}

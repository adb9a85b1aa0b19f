package com.gallato.model.lib.api.event;

/**
 * What a competitor's time counts from: the race start, an individual start, or the passing of
 * the first control.
 */
public enum StartTimeType {
	RaceStart, Individual, FirstControl;

	/**
	 * The name, ignoring case; unknown values give RaceStart.
	 */
	public static StartTimeType getStartTime(String value) {
		for (StartTimeType type : values()) {
			if (type.name().equalsIgnoreCase(value.trim())) {
				return type;
			}
		}
		return RaceStart;
	}
}

package com.gallato.model.lib.api.event;

/**
 * Visibility of a race in the races list; serialized as its int value.
 */
public enum RaceVisibilityType {
	HIDDEN, ONLINE, REPLAY, OFFLINE, UPCOMING;

	public int getValue() {
		return ordinal();
	}

	/**
	 * Unknown values give HIDDEN.
	 */
	public static RaceVisibilityType fromInteger(int value) {
		return value >= 0 && value < values().length ? values()[value] : HIDDEN;
	}

	/**
	 * Takes the name (any case) or the int value.
	 */
	public static RaceVisibilityType fromString(String value) {
		for (RaceVisibilityType type : values()) {
			if (type.name().equalsIgnoreCase(value.trim())) {
				return type;
			}
		}
		try {
			return fromInteger(Integer.parseInt(value.trim()));
		} catch (NumberFormatException e) {
			return HIDDEN;
		}
	}
}

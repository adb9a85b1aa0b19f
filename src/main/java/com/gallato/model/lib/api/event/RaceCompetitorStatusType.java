package com.gallato.model.lib.api.event;

/**
 * Status of a competitor in a race; serialized as its int value.
 */
public enum RaceCompetitorStatusType {
	RACING, FINISH_CONFIRMED, DISQUALIFIED, DONT_RACE, ABANDONED, RETIRED;

	public int getValue() {
		return ordinal();
	}

	/**
	 * Unknown values give RACING.
	 */
	public static RaceCompetitorStatusType fromInteger(int value) {
		return value >= 0 && value < values().length ? values()[value] : RACING;
	}

	/**
	 * Takes the name (any case) or the int value.
	 */
	public static RaceCompetitorStatusType fromString(String value) {
		for (RaceCompetitorStatusType type : values()) {
			if (type.name().equalsIgnoreCase(value.trim())) {
				return type;
			}
		}
		try {
			return fromInteger(Integer.parseInt(value.trim()));
		} catch (NumberFormatException e) {
			return RACING;
		}
	}
}

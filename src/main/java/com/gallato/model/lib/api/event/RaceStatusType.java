package com.gallato.model.lib.api.event;

/**
 * Status of a race; serialized as its int value.
 */
public enum RaceStatusType {
	NONE;

	public int getValue() {
		return ordinal();
	}

	/**
	 * Unknown values give NONE.
	 */
	public static RaceStatusType fromInteger(int value) {
		return value >= 0 && value < values().length ? values()[value] : NONE;
	}

	/**
	 * Takes the name (any case) or the int value.
	 */
	public static RaceStatusType fromString(String value) {
		for (RaceStatusType type : values()) {
			if (type.name().equalsIgnoreCase(value.trim())) {
				return type;
			}
		}
		try {
			return fromInteger(Integer.parseInt(value.trim()));
		} catch (NumberFormatException e) {
			return NONE;
		}
	}
}

package com.gallato.model.lib.api.event;

import java.util.UUID;

/**
 * The sport of an event. The params file names it by UUID ("EventType"), the events list by
 * name.
 */
public enum EventType {
	SAILING("00000000-0000-0000-0000-000000000001"),
	ROUTE_SPORT("00000000-0000-0000-0000-000000000002"),
	ORIENTEERING("00000000-0000-0000-0000-000000000003"),
	OFFSHORESAILING("00000000-0000-0000-0000-000000000004");

	private final UUID uuid;

	EventType(String uuid) {
		this.uuid = UUID.fromString(uuid);
	}

	public UUID getUUID() {
		return uuid;
	}

	/**
	 * Null when the text is no UUID of a type.
	 */
	public static EventType getEventTypeByUUID(String uuid) {
		for (EventType type : values()) {
			if (type.uuid.toString().equalsIgnoreCase(uuid.trim())) {
				return type;
			}
		}
		return null;
	}

	/**
	 * The constant's name, ignoring case; null when unknown.
	 */
	public static EventType getEventTypeByName(String name) {
		for (EventType type : values()) {
			if (type.name().equalsIgnoreCase(name.trim())) {
				return type;
			}
		}
		return null;
	}
}

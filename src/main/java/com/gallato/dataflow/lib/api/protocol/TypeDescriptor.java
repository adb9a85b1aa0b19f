package com.gallato.dataflow.lib.api.protocol;

import com.gallato.dataflow.lib.api.data.EventRace;
import com.gallato.util.lib.api.Comparators;
import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Names one data stream: an event, optionally a race of it, and the type of the data. Wire form
 * (36 bytes): UUID event, UUID race (zeros when there is none), int32 type.
 * <p>
 * Equality is by value and ignores subclasses, so a descriptor is found as a map key by any
 * descriptor (e.g. a FilteredTypeDescriptor) of the same event, race and type.
 */
public class TypeDescriptor {

	public static final int size = 36;

	private final UUID event;
	private final UUID race;
	private final int type;

	public TypeDescriptor(UUID event, int type) {
		this(event, null, type);
	}

	public TypeDescriptor(UUID event, UUID race, int type) {
		this.event = event;
		this.race = race;
		this.type = type;
	}

	public TypeDescriptor(EventRace eventRace, int type) {
		this(eventRace.event(), eventRace.race(), type);
	}

	public TypeDescriptor(ByteBuffer buffer) {
		this.event = SerializationHelper.getUUID(buffer);
		this.race = SerializationHelper.getUUID(buffer);
		this.type = buffer.getInt();
	}

	public UUID getEvent() {
		return event;
	}

	/** The race, or null for an event-only descriptor */
	public UUID getRace() {
		return race;
	}

	public boolean hasRace() {
		return race != null;
	}

	public int getType() {
		return type;
	}

	public void toBuffer(ByteBuffer buffer) {
		SerializationHelper.putUUID(buffer, event);
		SerializationHelper.putUUID(buffer, race);
		buffer.putInt(type);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof TypeDescriptor))
			return false;
		TypeDescriptor other = (TypeDescriptor) obj;
		return type == other.type && Comparators.equalObjects(event, other.event)
				&& Comparators.equalObjects(race, other.race);
	}

	@Override
	public int hashCode() {
		int hash = 7;
		hash = 31 * hash + (event != null ? event.hashCode() : 0);
		hash = 31 * hash + (race != null ? race.hashCode() : 0);
		hash = 31 * hash + type;
		return hash;
	}

	@Override
	public String toString() {
		return "[" + event + (race != null ? "," + race : "") + " type " + type + "]";
	}
}

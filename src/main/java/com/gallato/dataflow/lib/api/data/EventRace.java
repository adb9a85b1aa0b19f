package com.gallato.dataflow.lib.api.data;

import com.gallato.util.lib.api.Comparators;
import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.util.UUID;

/**
 * Pairs an event UUID with a race UUID and writes them as a fixed 32-byte block, event first,
 * which the buffer constructor reads back in the same order.
 */
public class EventRace
{
    /**
     * Two UUIDs of 16 bytes each.
     */
    public static final int size = 32;

    public EventRace(UUID eventId, UUID raceId)
    {
		this.event = eventId;
		this.race = raceId;
    }

    public EventRace(java.nio.ByteBuffer buffer)
    {
        this.event = SerializationHelper.getUUID(buffer);
        this.race = SerializationHelper.getUUID(buffer);
    }

    public void to_buffer(java.nio.ByteBuffer buffer)
    {
        SerializationHelper.putUUID(buffer, this.event);
        SerializationHelper.putUUID(buffer, this.race);
    }

    public UUID event() { return this.event; }
    public UUID race() { return this.race; }

    @Override public String toString()
    {
		// A null event prints as EMPTY EVENT whatever the race is, and a null race prints the
		// event alone.
		if (this.event == null) { return "EMPTY EVENT"; }
		return this.race == null ? this.event.toString() : this.event + "," + this.race;
    }

	@Override public boolean equals(Object obj)
	{
		return obj != null && obj instanceof EventRace &&
			Comparators.equalObjects(this.event, ((EventRace)obj).event) &&
			Comparators.equalObjects(this.race, ((EventRace)obj).race);
	}

	@Override public int hashCode()
	{
		// Mixes both ids with the multiplier 83, with a null id counting as 0, so the result
		// agrees with the null-safe comparison in equals.
		int hash = 7;
		hash = 83 * hash + (this.event != null ? this.event.hashCode() : 0);
		hash = 83 * hash + (this.race != null ? this.race.hashCode() : 0);
		return hash;
	}

    private final UUID event;
    private final UUID race;
}

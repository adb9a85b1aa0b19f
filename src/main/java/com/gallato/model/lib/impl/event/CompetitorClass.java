/*
 * Represents a named group of competitors with an optional description and a concurrent map of
 * members keyed by competitor id. Only the name, handled by the superclass, and the description
 * are serialized; membership is never written, so a class read from bytes starts empty and is
 * filled through Competitor.setCompetitorClass or copy.
 */
package com.gallato.model.lib.impl.event;

import com.gallato.model.lib.api.event.ICompetitor;
import com.gallato.model.lib.api.event.ICompetitorClass;
import com.gallato.model.lib.impl.AbstractNamed;
import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CompetitorClass extends AbstractNamed implements ICompetitorClass {
    private String description;
    private final ConcurrentHashMap<UUID, ICompetitor> competitors;

    public CompetitorClass(UUID id, String name, String description) {
        super(id, name);
        this.description = description;
        this.competitors = new ConcurrentHashMap<UUID, ICompetitor>();
    }
    
    public CompetitorClass(UUID id, String name) {
        this(id, name, null);
    }

    public CompetitorClass(byte[] array) {
        this(ByteBuffer.wrap(array));
    }
    
    public CompetitorClass(ByteBuffer buf) {
        super(buf);
        this.description = SerializationHelper.getString(buf);
        this.competitors = new ConcurrentHashMap<UUID, ICompetitor>();
    }

    public String getDescription() {
        return description;
    }
    
    @Override
    public String toString() {
        return this.getClass().getSimpleName() + ", " + name;
    }

    /**
     * Returns a snapshot list in the map's iteration order, not in insertion order.
     */
    public List<ICompetitor> getCompetitors() {
        return new ArrayList<ICompetitor>(competitors.values());
    }
    
    /**
     * Adding is an upsert by id: an existing entry with the same id is replaced by the new object,
     * and the lock makes the check and the write one step among concurrent add calls.
     */
    public void addCompetitor(ICompetitor competitor) {
        synchronized (competitors) {
            doAddCompetitor(competitor);
        }
    }

    /**
     * An unknown id leaves the map unchanged.
     */
    public void deleteteCompetitor(ICompetitor competitor) {
        if (this.competitors.containsKey(competitor.getId())) {
            this.competitors.remove(competitor.getId());
        }
    }
    
    private void doAddCompetitor(ICompetitor competitor) {
        if (this.competitors.containsKey(competitor.getId())) {
            this.competitors.replace(competitor.getId(), competitor);
        }
        else {
            this.competitors.putIfAbsent(competitor.getId(), competitor);
        }
    }
    
    @Override
    public void serialize(ByteBuffer buf) {
        super.serialize(buf);
        SerializationHelper.putString(buf, this.description);
    }

    @Override
    public int getSize() {
        // Counts a fixed 4 bytes plus the superclass size, and the description only when it is
        // non-null.
        int l = 4;
        l += super.getSize();
        if (this.description != null) {
            l += SerializationHelper.getStringSize(this.description);
        }
        return l;
    }
    
    /**
     * Overwrites name and description and merges the source's members in, replacing same-id
     * entries but keeping members the source lacks.
     */
    public void copy(CompetitorClass from) {
        this.description = from.description;
        this.name = from.name;
        for (ICompetitor comp : from.competitors.values()) {
            this.doAddCompetitor(comp);
        }
    }
}

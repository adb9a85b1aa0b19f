/*
 * Keeps competitor classes keyed by id in insertion order, storing a new CompetitorClass copy of
 * each. In multi-class mode the given classes are stored and later additions are kept. Otherwise
 * one generated default class stands in for every competitor. The first entry serves as the
 * default class, and result lists are read from attachments on a class.
 */
package com.gallato.calculation.lib.impl.data;

import com.gallato.calculation.lib.api.attachments.CompetitorClassAttachments;
import com.gallato.calculation.lib.api.data.ICompetitorClassesMap;
import com.gallato.calculation.lib.api.data.IResultList;
import com.gallato.model.lib.api.event.ICompetitorClass;
import com.gallato.model.lib.impl.event.CompetitorClass;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

public class DefaultCompetitorClassesMap
    extends LinkedHashMap<UUID, ICompetitorClass>
    implements ICompetitorClassesMap
{

    private static final String DEFAULT_CLASS_NAME = "DefaultClass";

    /**
     * Set once by the constructor; decides whether addCompetitorClass stores anything.
     */
    private boolean supportMultiClass;

    public DefaultCompetitorClassesMap(List<ICompetitorClass> competitorClasses, boolean supportMultiClass)
    {
        this.supportMultiClass = supportMultiClass;

        if (supportMultiClass)
        {
            for (ICompetitorClass icc : competitorClasses)
            {
                // Only id and name are copied; a repeated id keeps its first position but takes
                // the later name.
                put(icc.getId(), new CompetitorClass(icc.getId(), icc.getName()));
            }
        }
        else
        {
            // Single-class mode ignores the input list entirely and builds one class under a
            // random id.
            UUID uuid = UUID.randomUUID();
            put(uuid, new CompetitorClass(uuid, DEFAULT_CLASS_NAME)); 
        }

        // An empty input list still gets a default class entry
        if (supportMultiClass && competitorClasses.isEmpty())
        {
            UUID uuid = UUID.randomUUID();
            put(uuid, new CompetitorClass(uuid, DEFAULT_CLASS_NAME));
        }
    }

    @Override
    public ICompetitorClass addCompetitorClass(ICompetitorClass iCompetitorClass)
    {
        // A repeated id replaces the stored copy without moving it.
        if (supportMultiClass)
        {
            CompetitorClass cc = new CompetitorClass(iCompetitorClass.getId(),
                iCompetitorClass.getName());
            put(iCompetitorClass.getId(), cc);

            return cc;
        }

        // In single-class mode the argument is dropped, so callers get the shared default class.
        return getDefaultClass();
    }

    /* (non-Javadoc)
     * @see com.gallato.calculation.lib.api.data.ICompetitorClassesMap#getDefaultClass()
     */
    @Override
    public ICompetitorClass getDefaultClass()
    {
        // Every constructor path puts at least one entry, so next() finds one; given classes A
        // then B, this returns A.
        return values().iterator().next();
    }

    /* (non-Javadoc)
     * @see com.gallato.calculation.lib.api.data.ICompetitorClassesMap#getDefaultResultList()
     */
    @Override
    public IResultList getDefaultResultList()
    {
        return CompetitorClassAttachments.getResultList(getDefaultClass());
    }

    @Override
    public IResultList getResultList(ICompetitorClass cc)
    {
        // Works for any class, including one not held in this map.
        return CompetitorClassAttachments.getResultList(cc);
    }

    @Override
    public boolean supportMultiClass()
    {
        return supportMultiClass;
    }
}

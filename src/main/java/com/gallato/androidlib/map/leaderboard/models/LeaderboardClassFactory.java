/*
 * Builds one empty LeaderboardClass for each competitor class, keyed by the class id, so that
 * competitors can later be added to their class's section.
 */
package com.gallato.androidlib.map.leaderboard.models;

import com.gallato.model.lib.api.event.ICompetitorClass;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Makes an empty leaderboard section for each class of the race.
 */
public final class LeaderboardClassFactory {

    private LeaderboardClassFactory() {
    }

    public static Map<UUID, LeaderboardClass> initialize(Collection<ICompetitorClass> competitorClasses) {
        // LinkedHashMap keeps the sections in the order the collection yields the classes; a
        // repeated id keeps its first position, but its later section replaces the earlier one.
        Map<UUID, LeaderboardClass> classes = new LinkedHashMap<>();
        for (ICompetitorClass competitorClass : competitorClasses) {
            classes.put(competitorClass.getId(), new LeaderboardClass(competitorClass));
        }
        return classes;
    }
}

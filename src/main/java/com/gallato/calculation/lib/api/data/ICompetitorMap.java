package com.gallato.calculation.lib.api.data;

import java.util.Map;
import java.util.UUID;

/**
 * The moving competitors of an event by competitor id.
 */
public interface ICompetitorMap extends Map<UUID, IMovingCompetitor> {
}

/*
 * Maps competitor ids to moving competitors and also receives GPS positions, forwarding each to
 * the matching competitor's own GPS data set. A position for an unknown id is logged as a warning
 * and dropped.
 */
package com.gallato.calculation.lib.impl.data;

import com.gallato.calculation.lib.api.data.ICompetitorMap;
import com.gallato.calculation.lib.api.data.IGPSDataHandler;
import com.gallato.calculation.lib.api.data.IMovingCompetitor;
import com.gallato.model.lib.api.data.IPosition;
import com.gallato.util.lib.api.autolog.Logger;

import java.util.HashMap;
import java.util.UUID;

public class CompetitorMap extends HashMap<UUID, IMovingCompetitor> implements IGPSDataHandler, ICompetitorMap
{
    private static final Logger logger = Logger.getLogger(CompetitorMap.class);

    @Override
    public void newCompetitorPos(UUID competitorId, long timestamp, IPosition pos, double distance)
    {
        // Values must be MovingCompetitor instances, or this cast fails.
        MovingCompetitor c = (MovingCompetitor) get(competitorId);
        if (c != null)
        {
            // A competitor without a GPS data set ignores the position silently.
            if (c.gpsDataSet!=null)
                c.gpsDataSet.newCompetitorPos(competitorId,timestamp,pos,distance);
        }
        else
        {
            logger.warn("Could not look up competitor " + competitorId);
        }
    }
}

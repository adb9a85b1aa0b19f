/*
 * Recomputes the cumulative distance M along a position chain, starting at the given position and
 * running to the end of the chain. The new position's M is its predecessor's M plus the projected
 * distance between them. Every following position is then updated the same way in order. When the
 * competitor has a positive start time, positions before it are left alone and the base is moved
 * to the dataset's position at the start time.
 */
package com.gallato.calculation.lib.impl.filter;

import com.gallato.calculation.lib.api.attachments.PositionAttachments;
import com.gallato.calculation.lib.api.data.IGPSDataSet;
import com.gallato.calculation.lib.api.data.IMovingCompetitor;
import com.gallato.calculation.lib.api.filter.IGPSFilter;
import com.gallato.model.lib.api.data.IPosition;

public class GPSFilterOffsetFromStart
        implements IGPSFilter {
    IMovingCompetitor _comp;

    public GPSFilterOffsetFromStart(IMovingCompetitor comp) {
        this._comp = comp;
    }

    public void filterGPSPos(IGPSDataSet gpsdataset, IPosition pos) {
        IPosition next;
        IPosition p = PositionAttachments.getPrevPosition(pos);
        long starttime = this._comp.getStartTime();
        // A start time of 0 or less disables the start-time clipping, and the plain predecessor is
        // used as the base.
        if (starttime > 0L) {
            if (pos.getTimestamp() < starttime) {
                return;
            }
            // If the predecessor lies before the start, the base becomes the dataset's position at
            // the start time. The distance is then counted only from the start instant.
            if ((p != null) && (p.getTimestamp() < starttime)) {
                p = gpsdataset.getCurrentPos(starttime);
            }
        }

        // Without a predecessor, pos keeps its existing M, and only the positions after it are
        // updated relative to it.
        if (p != null) {
            double _mdiff = gpsdataset.getMapProj().distanceMeters(p, pos);
            pos.setM(p.getM() + _mdiff);
        }
        // Propagates forward, because every later M depends on this one. Each call therefore
        // touches the whole remaining chain.
        for (IPosition current = pos; (next = PositionAttachments.getNextPosition(current)) != null; current = next) {
            double _mdiff = gpsdataset.getMapProj().distanceMeters(current, next);
            next.setM(current.getM() + _mdiff);
        }
    }
}

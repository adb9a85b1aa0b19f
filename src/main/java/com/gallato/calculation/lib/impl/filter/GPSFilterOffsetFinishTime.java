/*
 * Sets a competitor's finish time from the GPS track. The finish time is the moment at which the
 * cumulative offset M first reaches a given length. It is computed by linear interpolation between
 * the two positions that straddle that length. The value is set only while the competitor's finish
 * time is still 0, so later calls leave an earlier result untouched.
 */
package com.gallato.calculation.lib.impl.filter;

import com.gallato.calculation.lib.api.data.IGPSDataSet;
import com.gallato.calculation.lib.api.data.IMovingCompetitor;
import com.gallato.calculation.lib.api.filter.IGPSFilter;
import com.gallato.calculation.lib.impl.data.gps.GPSPos;
import com.gallato.model.lib.api.data.IPosition;

public class GPSFilterOffsetFinishTime
        implements IGPSFilter {
    private final double _length;
    private final IMovingCompetitor competitor;

    public GPSFilterOffsetFinishTime(IMovingCompetitor competitor, double length) {
        this.competitor = competitor;
        this._length = length;
    }

    /**
     * A null position or one without a predecessor returns at once, because no straddling pair can
     * be formed.
     */
    public void filterGPSPos(IGPSDataSet gpsDataSet, IPosition pos0) {
        if (pos0 == null) {
            return;
        }
        GPSPos pos = (GPSPos) pos0;
        if (pos.getPrev() == null) {
            return;
        }
        if ((pos0.getM() >= this._length) && (competitor.getFinishTime() == 0L)) {
            try {
                // go back to the first position that reaches the length
                while (pos.getPrev().getM() >= this._length) {
                    pos = pos.getPrev();
                }
                GPSPos pprev = pos.getPrev();

                // Linear interpolation between the straddling pair. For example, pprev has M = 980
                // at t = 100000 and pos has M = 1010 at t = 106000, with a length of 1000. Then
                // factor = 20 / 30 and addtime = 4000, so the finish time is 104000. longValue
                // truncates the fraction.
                double mdiff = pos.getM() - pprev.getM();
                double timediff = pos.getTimestamp() - pprev.getTimestamp();
                double factor = (this._length - pprev.getM()) / mdiff;
                double addtime = factor * timediff;
                double finishTime = pprev.getTimestamp() + addtime;
                this.competitor.setFinishTime((new Double(finishTime)).longValue());
            } catch (Exception exc) {
            }
        }
    }
}

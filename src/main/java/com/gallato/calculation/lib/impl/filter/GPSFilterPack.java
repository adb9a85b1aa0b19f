/*
 * Thins a GPS track by reconnecting each new position directly to the furthest connected
 * predecessor it can reach. That predecessor must lie inside the time window, and every raw
 * position in between must stay within a distance tolerance of the straight interpolation. The
 * skipped positions are bypassed in both the connected and the plain links. The instance keeps
 * running counts of seen and bypassed positions across calls, so one filter object belongs to one
 * sequence of calls.
 */
package com.gallato.calculation.lib.impl.filter;

import com.gallato.calculation.lib.api.data.IGPSDataSet;
import com.gallato.calculation.lib.api.filter.IGPSFilter;
import com.gallato.calculation.lib.impl.data.gps.GPSPos;
import com.gallato.model.lib.api.data.IPosition;
import com.gallato.util.lib.api.autolog.Logger;

public class GPSFilterPack
        implements IGPSFilter {
    private static final Logger LOG = Logger.getLogger(GPSFilterPack.class);
    /**
     * Time window in the same units as the timestamps, checked as pos time minus candidate time.
     */
    private final long _timebackms;
    private final double _deltaMeters;
    /**
     * Accumulated number of positions bypassed by relinking, reported as a percentage of
     * _positionsCount.
     */
    private int _disconnectCount = 0;
    private int _positionsCount = 0;

    public GPSFilterPack(long _timeback, double deltaMeters) {
        this._timebackms = _timeback;
        this._deltaMeters = deltaMeters;
    }

    public void filterGPSPos(IGPSDataSet gpsDataSet, IPosition pos0) {
        GPSPos pos = (GPSPos) pos0;

        // Counted before the early return, so positions without a connected predecessor still
        // count toward the percentage.
        this._positionsCount += 1;
        GPSPos pconnprev = pos.getConnectPrev();
        if (pconnprev == null) {
            return;
        }

        // find the furthest connected predecessor within the time window whose
        // intermediate positions all lie close to the straight interpolation
        GPSPos connectTarget = null;
        boolean canConnect = true;
        GPSPos candidate = pconnprev;
        // Connected predecessors are assumed reachable through getPrev from pos, since the inner
        // walk stops only on reaching candidate.
        while ((candidate != null) && ((pos.getTimestamp() - candidate.getTimestamp()) < this._timebackms)) {
            // If the candidate is the immediate plain predecessor, the inner loop checks nothing,
            // so that candidate always qualifies when it is inside the window.
            GPSPos ptest = pos.getPrev();
            while (ptest != candidate) {
                IPosition pinterp = gpsDataSet.interpolateGPSPos(ptest.getTimestamp(), pos, candidate);
                double dist2 = gpsDataSet.getMapProj().distanceMeters2(pinterp.getLongitude(),
                        pinterp.getLatitude(),
                        ptest.getLongitude(),
                        ptest.getLatitude());

                // Squared distances are compared, which avoids a square root. For example, a 5 m
                // tolerance accepts a squared distance of up to 25.
                if (dist2 > this._deltaMeters * this._deltaMeters) {
                    canConnect = false;
                    break;
                }
                ptest = ptest.getPrev();
            }
            if (!canConnect) {
                break;
            }
            connectTarget = candidate;
            candidate = candidate.getConnectPrev();
        }

        pconnprev = pos.getConnectPrev();
        // Relinking happens only when the search got further back than the current connected
        // predecessor.
        if ((connectTarget != null) && (pconnprev != connectTarget)) {
            pos.setConnectPrev(connectTarget);
            connectTarget.setConnectNext(pos);
            pos.setPrev(connectTarget);
            connectTarget.setNext(pos);
            // Counts the bypassed positions by walking the old prev links from the former
            // connected predecessor, which are still intact, back to the target.
            while (pconnprev != connectTarget) {
                pconnprev = pconnprev.getPrev();
                this._disconnectCount += 1;
            }
            // Logging sits inside the relink branch, so it fires only when a multiple-of-1000
            // position was itself packed. For example, 1000 positions with 250 bypassed log 25.0.
            if (this._positionsCount % 1000 == 0) {
                LOG.debug("count = " + this._positionsCount + " - packed = " + this._disconnectCount + " - %packed=" + ( (double) this._disconnectCount) * 100.0D / (double) this._positionsCount);
            }
        }
    }
}

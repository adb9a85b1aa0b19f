/*
 * Links each position to its nearest plausible valid neighbour on each side and invalidates
 * implausible positions. A neighbour is plausible when it is within the time limit and within the
 * distance reachable at the maximum speed plus the precision margin. Positions skipped between the
 * new position and its accepted neighbours are detached and marked invalid. The connect links are
 * kept symmetric on both ends. A position with no plausible neighbour on either side is marked
 * invalid as a spike, unless the search stopped because of a large time gap.
 */
package com.gallato.calculation.lib.impl.filter;

import com.gallato.calculation.lib.api.attachments.PositionAttachments;
import com.gallato.calculation.lib.api.data.IGPSDataSet;
import com.gallato.calculation.lib.api.filter.IGPSFilter;
import com.gallato.calculation.lib.impl.data.gps.GPSPos;
import com.gallato.model.lib.api.data.IPosition;
import com.gallato.util.lib.api.autolog.Logger;

public class GPSFilterSimpleConnector
        implements IGPSFilter {
    private static final Logger log = Logger.getLogger(GPSFilterSimpleConnector.class);
    private long maxDiffTimems;
    private double maxMetersPerSec;
    private double maxPrecisionMeters;
    private boolean showSpikes;

    public GPSFilterSimpleConnector(long maxDiffTime, double maxMetersPerSec, double maxPrecisionMeters, boolean showSpikes) {
        // The time limit is given in seconds and stored in milliseconds. For example, 1200 becomes
        // 1200000.
        this.maxDiffTimems = (maxDiffTime * 1000L);
        this.maxMetersPerSec = maxMetersPerSec;
        this.maxPrecisionMeters = maxPrecisionMeters;
        this.showSpikes = showSpikes;
    }

    public void filterGPSPos(IGPSDataSet gpsDataSet, IPosition pos0) {
        GPSPos pos = (GPSPos) pos0;
        GPSPos pnext = pos.getNext();
        GPSPos pprev = pos.getPrev();
        // A position with no raw neighbours at all is left untouched and stays valid.
        if ((pnext == null) && (pprev == null)) {
            return;
        }
        // ECP_NONE stays in place when no valid neighbour was checked on that side.
        ECheckPosResult resprev = ECheckPosResult.ECP_NONE;
        ECheckPosResult resnext = ECheckPosResult.ECP_NONE;
        // Walks backwards, skipping invalid fixes and same-timestamp duplicates. A spike or too
        // large a gap ends the search with no neighbour, because anything further back is even
        // older.
        while (pprev != null) {
            if (!pprev.isValid()) {
                pprev = pprev.getPrev();
            } else {
                resprev = checkgpsData(pos, pprev);
                if (resprev == ECheckPosResult.ECP_OK) {
                    break;
                }
                // Setting pprev to null here means this side will not connect.
                if ((resprev == ECheckPosResult.ECP_SPIKE) || (resprev == ECheckPosResult.ECP_TS_DIFF_TOO_BIG)) {
                    pprev = null;
                    break;
                }
                pprev = pprev.getPrev();
            }
        }
        // The forward search follows the same rules as the backward search.
        while (pnext != null) {
            if (!pnext.isValid()) {
                pnext = pnext.getNext();
            } else {
                resnext = checkgpsData(pos, pnext);
                if (resnext == ECheckPosResult.ECP_OK) {
                    break;
                }
                if ((resnext == ECheckPosResult.ECP_SPIKE) || (resnext == ECheckPosResult.ECP_TS_DIFF_TOO_BIG)) {
                    pnext = null;
                    break;
                }
                pnext = pnext.getNext();
            }
        }
        // The positions between pos and the accepted neighbour can only be invalid ones or
        // same-timestamp duplicates. They are cut out of the connected chain on both sides and
        // invalidated.
        GPSPos pgpsdatatmp;
        if (pprev != null) {
            pgpsdatatmp = pos.getPrev();
            while (pgpsdatatmp != pprev) {
                if (pgpsdatatmp.getConnectNext() != null) {
                    pgpsdatatmp.getConnectNext().setConnectPrev(null);
                    pgpsdatatmp.setConnectNext(null);
                }
                if (pgpsdatatmp.getConnectPrev() != null) {
                    pgpsdatatmp.getConnectPrev().setConnectNext(null);
                    pgpsdatatmp.setConnectPrev(null);
                }
                pgpsdatatmp.setValid(false);
                pgpsdatatmp = pgpsdatatmp.getPrev();
            }
            // Clears the neighbour's old forward partner's back link before relinking, so no
            // position keeps a one-sided link to pprev.
            if (pprev.getConnectNext() != null) {
                pprev.getConnectNext().setConnectPrev(null);
            }
            pprev.setConnectNext(pos);
            pos.setConnectPrev(pprev);
        }
        if (pnext != null) {
            pgpsdatatmp = pos.getNext();
            while (pgpsdatatmp != pnext) {
                if (pgpsdatatmp.getConnectNext() != null) {
                    pgpsdatatmp.getConnectNext().setConnectPrev(null);
                    pgpsdatatmp.setConnectNext(null);
                }
                if (pgpsdatatmp.getConnectPrev() != null) {
                    pgpsdatatmp.getConnectPrev().setConnectNext(null);
                    pgpsdatatmp.setConnectPrev(null);
                }
                pgpsdatatmp.setValid(false);
                pgpsdatatmp = pgpsdatatmp.getNext();
            }
            // Clears the old back link before relinking, keeping the connect links symmetric.
            if (pnext.getConnectPrev() != null) {
                pnext.getConnectPrev().setConnectNext(null);
            }
            pnext.setConnectPrev(pos);
            pos.setConnectNext(pnext);
        }
        // If either side stopped on a time gap, the position is kept valid as the start or end of
        // a segment. Only a position rejected on both sides without such a gap is treated as a
        // spike.
        if ((resprev != ECheckPosResult.ECP_TS_DIFF_TOO_BIG) && (pprev == null) &&
                (resnext != ECheckPosResult.ECP_TS_DIFF_TOO_BIG) && (pnext == null)) {
            pos.setValid(false);
        }
    }

    /**
     * The same-timestamp check comes before the showSpikes check, so duplicates are skipped even
     * when spikes are shown. Apart from that, showSpikes accepts every neighbour without the time
     * or distance tests.
     */
    private ECheckPosResult checkgpsData(GPSPos pos, GPSPos other) {
        if (other.getTimestamp() == pos.getTimestamp()) {
            return ECheckPosResult.ECP_SAME_TIMESTAMP;
        }
        if (this.showSpikes) {
            return ECheckPosResult.ECP_OK;
        }
        long timediff = Math.abs(other.getTimestamp() - pos.getTimestamp());
        if (timediff > this.maxDiffTimems) {
            return ECheckPosResult.ECP_TS_DIFF_TOO_BIG;
        }
        double dist2 = PositionAttachments.getProjectedPosition(pos)
                .distanceSq(PositionAttachments.getProjectedPosition(other));
        // The allowed distance grows with the time gap. For example, at 20 m/s over 5000 ms with a
        // 20 m precision, delta = 100 + 20 = 120. A squared distance above 14400 is a spike.
        double delta = this.maxMetersPerSec * (0.001D * Math.abs(other.getTimestamp() - pos.getTimestamp()));
        delta += this.maxPrecisionMeters;
        if (dist2 > delta * delta) {
            return ECheckPosResult.ECP_SPIKE;
        }
        return ECheckPosResult.ECP_OK;
    }

    /**
     * Outcome of comparing the position with one neighbour. ECP_NONE marks a side where no
     * comparison took place.
     */
    private static enum ECheckPosResult {
        ECP_NONE, ECP_OK, ECP_SAME_TIMESTAMP, ECP_SPIKE, ECP_TS_DIFF_TOO_BIG;
    }
}

/*
 * Derives speed and heading for GPS positions from their neighbours. filterGPSPos computes the
 * speed of the given position from its connected predecessor. It then sets the heading of the
 * position and of its two neighbours from the segments around each one. Each neighbour is taken
 * from the connected link when present and from the plain prev/next link otherwise. Recomputing
 * both neighbours is needed because each of them now has this position as one end of a segment.
 * The three calcHeading overloads all reduce to the degree-based formula that produces the
 * bearings.
 */
package com.gallato.calculation.lib.impl.filter;

import com.gallato.calculation.lib.api.data.IGPSDataSet;
import com.gallato.calculation.lib.api.filter.IGPSFilter;
import com.gallato.calculation.lib.impl.data.gps.GPSPos;
import com.gallato.model.lib.api.data.IPosition;
import com.gallato.model.lib.api.spatial.ICoordinate;
import com.gallato.util.lib.api.MathUtils;

public class GPSFilterDirAndSpeed
        implements IGPSFilter {

    public GPSFilterDirAndSpeed() {
    }

    /**
     * The cast means the dataset must hold GPSPos instances; any other IPosition implementation
     * throws ClassCastException here.
     */
    public void filterGPSPos(IGPSDataSet gpsdataset, IPosition pos) {
        GPSPos p = (GPSPos) pos;
        if (p.getConnectPrev() != null) {
            GPSPos pup = p.getConnectPrev();
            // Distance is in meters and the timestamps are in milliseconds, so the speed is in
            // km/h. For example, 100 m over 10000 ms gives 100 / 10 * 3.6 = 36 km/h. The absolute
            // value keeps the speed positive even if the predecessor is newer.
            double d = gpsdataset.getMapProj().distanceMeters(p.getLongitude(),
                    p.getLatitude(),
                    pup.getLongitude(),
                    pup.getLatitude());
            double t = p.getTimestamp() - pup.getTimestamp();
            p.setSpeed(d / Math.abs(0.001D * t) * 3.6D);
        }
        // Connected links are preferred for the heading neighbours, so the heading follows the
        // connected track rather than skipped raw fixes.
        GPSPos pprev = p.getConnectPrev();
        if (pprev == null) {
            pprev = p.getPrev();
        }
        GPSPos pnext = p.getConnectNext();
        if (pnext == null) {
            pnext = p.getNext();
        }
        // With both neighbours present, the heading is set halfway between the incoming and
        // outgoing bearings. At an end of the track, the single available segment decides the
        // heading instead.
        if ((pprev != null) && (pnext != null)) {
            p.setDirection(MathUtils.interpolate_direction(calcHeading(pprev, p),
                    calcHeading(p, pnext), 0.5D));
        }
        if ((pprev != null) && (pnext == null)) {
            p.setDirection(calcHeading(pprev, p));
        }
        if ((pprev == null) && (pnext != null)) {
            p.setDirection(calcHeading(p, pnext));
        }
        // Recomputes the next neighbour's heading with the same fallback rules, because one of its
        // two segments may now run to this position.
        if (pnext != null) {
            GPSPos pfwdnext = pnext.getConnectNext();
            if (pfwdnext == null) {
                pfwdnext = pnext.getNext();
            }
            GPSPos pbackprev = pnext.getConnectPrev();
            if (pbackprev == null) {
                pbackprev = pnext.getPrev();
            }
            if ((pfwdnext != null) && (pbackprev != null)) {
                pnext.setDirection(MathUtils.interpolate_direction(calcHeading(pbackprev, pnext),
                        calcHeading(pnext, pfwdnext), 0.5D));
            }
            if ((pfwdnext != null) && (pbackprev == null)) {
                pnext.setDirection(calcHeading(pnext, pfwdnext));
            }
            if ((pfwdnext == null) && (pbackprev != null)) {
                pnext.setDirection(calcHeading(pbackprev, pnext));
            }
        }
        // The same recomputation for the previous neighbour, so all three positions stay
        // consistent after this position is added.
        if (pprev != null) {
            GPSPos pfwdnext = pprev.getConnectNext();
            if (pfwdnext == null) {
                pfwdnext = pprev.getNext();
            }
            GPSPos pbackprev = pprev.getConnectPrev();
            if (pbackprev == null) {
                pbackprev = pprev.getPrev();
            }
            if ((pfwdnext != null) && (pbackprev != null)) {
                pprev.setDirection(MathUtils.interpolate_direction(calcHeading(pbackprev, pprev),
                        calcHeading(pprev, pfwdnext), 0.5D));
            }
            if ((pfwdnext != null) && (pbackprev == null)) {
                pprev.setDirection(calcHeading(pprev, pfwdnext));
            }
            if ((pfwdnext == null) && (pbackprev != null)) {
                pprev.setDirection(calcHeading(pbackprev, pprev));
            }
        }
    }

    public double calcHeading(ICoordinate c1, ICoordinate c2) {
        return calcHeading(c1.getX(), c1.getY(), c2.getX(), c2.getY());
    }

    public double calcHeading(IPosition c1, IPosition c2) {
        return calcHeading(c1.getLongitude(), c1.getLatitude(), c2.getLongitude(), c2.getLatitude());
    }

    /**
     * Uses the initial great-circle bearing formula on inputs in degrees. atan2 returns a value in
     * (-180, 180], where 0 is north and 90 is east. For example, a point due north gives tcy = 0
     * and tcx > 0, so the result is 0.
     */
    public double calcHeading(double lon1m, double lat1m, double lon2m, double lat2m) {
        lon1m = Math.toRadians(lon1m);
        lat1m = Math.toRadians(lat1m);
        lon2m = Math.toRadians(lon2m);
        lat2m = Math.toRadians(lat2m);

        double tcy = Math.sin(lon2m - lon1m) * Math.cos(lat2m);
        double tcx = Math.cos(lat1m) * Math.sin(lat2m) - Math.sin(lat1m) * Math.cos(lat2m) * Math.cos(lon2m - lon1m);

        return Math.toDegrees(Math.atan2(tcy, tcx));
    }
}

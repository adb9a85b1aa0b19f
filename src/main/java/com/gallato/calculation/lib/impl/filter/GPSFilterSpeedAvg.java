/*
 * Computes two windowed average speeds for each incoming position, one over a short and one over a
 * long time span, by walking back along the position's prev links and writing both values into the
 * speedAvg array attached to that position.
 */
package com.gallato.calculation.lib.impl.filter;

import com.gallato.calculation.lib.api.attachments.PositionAttachments;
import com.gallato.calculation.lib.api.data.IGPSDataSet;
import com.gallato.calculation.lib.api.filter.IGPSFilter;
import com.gallato.calculation.lib.impl.data.gps.GPSPos;
import com.gallato.model.lib.api.data.IPosition;

public class GPSFilterSpeedAvg implements IGPSFilter {

    private final long shortAvgTime;
    private final long longAvgTime;

    public GPSFilterSpeedAvg(long shortAvgTime, long longAvgTime) {
        super();
        this.shortAvgTime = shortAvgTime;
        this.longAvgTime = longAvgTime;
    }

    @Override
    public void filterGPSPos(IGPSDataSet gpsDataSet, IPosition pos) {

        // Cast!
        GPSPos gpsPos = (GPSPos) pos;
        // Index 0 holds the short average, index 1 the long average
        filterGPSPos(gpsPos, 0, shortAvgTime);
        filterGPSPos(gpsPos, 1, longAvgTime);
    }

    private void filterGPSPos(GPSPos gpsPos, int speedAvgIndex, long speedAvgTime) {

        GPSPos prevGPSPos = gpsPos;

        // Walks back while the predecessor is still within speedAvgTime of gpsPos, so prevGPSPos
        // ends as the oldest position inside the window; with no predecessor it stays gpsPos and
        // time becomes 0.
        while (prevGPSPos.getPrev() != null && gpsPos.getTimestamp() - prevGPSPos.getPrev().getTimestamp() <= speedAvgTime) {
            prevGPSPos = prevGPSPos.getPrev();
        }

        // Compute average speed between
        long time = gpsPos.getTimestamp() - prevGPSPos.getTimestamp();

        // Not enough time between values ->could be a gap OR the first object
        if (time < speedAvgTime * 3 / 4) {
            // A window covering under three quarters of speedAvgTime (under 135000 for 180000)
            // gives NaN below.
            time = 0;
        }

        // Change position structure
        double[] speedAvg = PositionAttachments.getSpeedAvg(gpsPos);
        // Example: an M difference of 500 over time 180000 gives 500 * 3600 / 180000 = 10.
        speedAvg[speedAvgIndex] = time <= 0 ? Double.NaN : (gpsPos.getM() - prevGPSPos.getM()) * 3600 / time;

        gpsPos.setSpeedAvg(speedAvg);
    }

}

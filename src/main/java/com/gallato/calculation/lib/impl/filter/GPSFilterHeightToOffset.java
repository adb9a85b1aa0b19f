/*
 * Moves each position's height into its M value and then sets the height to zero, so the old
 * height survives only as the offset value.
 */
package com.gallato.calculation.lib.impl.filter;

import com.gallato.calculation.lib.api.data.IGPSDataSet;
import com.gallato.calculation.lib.api.filter.IGPSFilter;
import com.gallato.calculation.lib.impl.data.gps.GPSPos;
import com.gallato.model.lib.api.data.IPosition;

public class GPSFilterHeightToOffset
        implements IGPSFilter {

    public GPSFilterHeightToOffset() {
    }

    public void filterGPSPos(IGPSDataSet gpsDataSet, IPosition pos) {
        GPSPos p = (GPSPos) pos;
        p.setM(p.getHeight());
        p.setHeight(0.0D);
    }
}

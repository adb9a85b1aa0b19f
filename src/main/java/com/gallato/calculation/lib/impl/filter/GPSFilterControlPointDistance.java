/*
 * A GPS filter whose per-position call leaves both the dataset and the position unchanged.
 */
package com.gallato.calculation.lib.impl.filter;

import com.gallato.calculation.lib.api.data.IGPSDataSet;
import com.gallato.calculation.lib.api.filter.IGPSFilter;
import com.gallato.model.lib.api.data.IPosition;

public class GPSFilterControlPointDistance
        implements IGPSFilter {

    public GPSFilterControlPointDistance() {
    }

    public void filterGPSPos(IGPSDataSet gpsDataSet, IPosition pos) {

    }
}

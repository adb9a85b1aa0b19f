/*
 * A filter holding a maximum age converted from seconds to milliseconds, whose per-position call
 * leaves the dataset and the position unchanged.
 */
package com.gallato.calculation.lib.impl.filter;

import com.gallato.calculation.lib.api.data.IGPSDataSet;
import com.gallato.calculation.lib.api.filter.IGPSFilter;
import com.gallato.model.lib.api.data.IPosition;

public class GPSFilterRecent
        implements IGPSFilter {
    private long maxAgems;

    public GPSFilterRecent(long maxage) {
        // Seconds to milliseconds, so 30 becomes 30000.
        this.maxAgems = (maxage * 1000L);
    }

    public void filterGPSPos(IGPSDataSet dataset, IPosition pos) {
    }
}

/*
 * Factory "pack". It reads parameters[0] as a Long time window and parameters[1] as a Double
 * tolerance in meters, then builds the pack filter. Any other types or a shorter array make the
 * casts or indexing throw. The IParameterSet variant always throws UnsupportedOperationException.
 */
package com.gallato.calculation.lib.impl.filter;

import com.gallato.calculation.lib.api.filter.IGPSFilter;
import com.gallato.calculation.lib.api.filter.IGPSFilterFactory;
import com.gallato.util.lib.api.programparameters.IParameterSet;

public class GPSFilterPackFactory
        implements IGPSFilterFactory {

    public GPSFilterPackFactory() {
    }

    public IGPSFilter createFilter(Object parameters[]) {
        Long timeback = (Long) parameters[0];
        Double pointdist = (Double) parameters[1];
        return new GPSFilterPack(timeback.longValue(), pointdist.doubleValue());
    }

    public IGPSFilter createFilter(IParameterSet parameters) {
        throw new UnsupportedOperationException();
    }

    public String getFilterName() {
        return "pack";
    }
}

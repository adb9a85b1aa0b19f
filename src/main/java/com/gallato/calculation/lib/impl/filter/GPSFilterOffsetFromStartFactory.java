/*
 * Factory "offsetfromstart". It builds the start-offset filter from parameters[0], which must be
 * an IMovingCompetitor. The IParameterSet variant always throws UnsupportedOperationException.
 */
package com.gallato.calculation.lib.impl.filter;

import com.gallato.calculation.lib.api.data.IMovingCompetitor;
import com.gallato.calculation.lib.api.filter.IGPSFilter;
import com.gallato.calculation.lib.api.filter.IGPSFilterFactory;
import com.gallato.util.lib.api.programparameters.IParameterSet;

public class GPSFilterOffsetFromStartFactory
        implements IGPSFilterFactory {

    public GPSFilterOffsetFromStartFactory() {
    }

    public IGPSFilter createFilter(Object parameters[]) {
        IMovingCompetitor c = (IMovingCompetitor) parameters[0];
        return new GPSFilterOffsetFromStart(c);
    }

    public IGPSFilter createFilter(IParameterSet parameters) {
        throw new UnsupportedOperationException();
    }

    public String getFilterName() {
        return "offsetfromstart";
    }
}

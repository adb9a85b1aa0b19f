/*
 * Factory "offsetfinishtime". It builds the finish-time filter from a positional array: the
 * competitor first, then the length as a Double. The array must be in exactly that order and type,
 * or the casts throw. The IParameterSet variant always throws UnsupportedOperationException.
 */
package com.gallato.calculation.lib.impl.filter;

import com.gallato.calculation.lib.api.data.IMovingCompetitor;
import com.gallato.calculation.lib.api.filter.IGPSFilter;
import com.gallato.calculation.lib.api.filter.IGPSFilterFactory;
import com.gallato.util.lib.api.programparameters.IParameterSet;

public class GPSFilterOffsetFinishTimeFactory
        implements IGPSFilterFactory {

    public GPSFilterOffsetFinishTimeFactory() {
    }

    public IGPSFilter createFilter(Object parameters[]) {
        IMovingCompetitor c = (IMovingCompetitor) parameters[0];
        double d = ((Double) parameters[1]).doubleValue();
        return new GPSFilterOffsetFinishTime(c, d);
    }

    public IGPSFilter createFilter(IParameterSet parameters) {
        throw new UnsupportedOperationException();
    }

    public String getFilterName() {
        return "offsetfinishtime";
    }
}

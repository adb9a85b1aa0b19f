/*
 * Factory registered under the name "dirandspeed". Both createFilter variants ignore their
 * arguments and return a new, stateless direction-and-speed filter.
 */
package com.gallato.calculation.lib.impl.filter;

import com.gallato.calculation.lib.api.filter.IGPSFilter;
import com.gallato.calculation.lib.api.filter.IGPSFilterFactory;
import com.gallato.util.lib.api.programparameters.IParameterSet;

public class GPSFilterDirAndSpeedFactory
        implements IGPSFilterFactory {

    public IGPSFilter createFilter(Object[] parameters) {
        return new GPSFilterDirAndSpeed();
    }

    public IGPSFilter createFilter(IParameterSet parameters) {
        return new GPSFilterDirAndSpeed();
    }

    public String getFilterName() {
        return "dirandspeed";
    }
}

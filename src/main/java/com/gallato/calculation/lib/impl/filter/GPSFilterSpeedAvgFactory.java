/*
 * Builds GPSFilterSpeedAvg instances from either a raw two-element argument array or named
 * parameters, and names the filter speedavg.
 */
package com.gallato.calculation.lib.impl.filter;

import com.gallato.calculation.lib.api.filter.IGPSFilter;
import com.gallato.calculation.lib.api.filter.IGPSFilterFactory;
import com.gallato.util.lib.api.programparameters.IParameterSet;

public class GPSFilterSpeedAvgFactory implements IGPSFilterFactory {

    @Override
    public IGPSFilter createFilter(Object[] argument) {
        // Both elements must be Long objects in short, long order; other types throw
        // ClassCastException.
        return new GPSFilterSpeedAvg((Long)argument[0], (Long)argument[1]);
    }

    @Override
    public IGPSFilter createFilter(IParameterSet paramsSet) {
        // The parameters are multiplied by 1000, so the defaults 180 and 900 become windows of
        // 180000 and 900000.
        long shortAvgTime = 1000 * paramsSet.getParameterInt("ShortAvgTime", 180);
        long longAvgTime = 1000 * paramsSet.getParameterInt("LongAvgTime", 900);
        return new GPSFilterSpeedAvg(shortAvgTime,longAvgTime );
    }

    @Override
    public String getFilterName() {
        return "speedavg";
    }

}

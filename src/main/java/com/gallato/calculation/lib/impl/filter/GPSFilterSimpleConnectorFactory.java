/*
 * Factory "simpleconnector". It builds the connector filter either from exactly three Long values
 * or from named parameters with defaults, and always passes showSpikes as false for the array
 * form.
 */
package com.gallato.calculation.lib.impl.filter;

import com.gallato.calculation.lib.api.filter.IGPSFilter;
import com.gallato.calculation.lib.api.filter.IGPSFilterFactory;
import com.gallato.util.lib.api.programparameters.IParameterSet;

import java.security.InvalidParameterException;

public class GPSFilterSimpleConnectorFactory
        implements IGPSFilterFactory {
    public static final String NAME = "simpleconnector";

    public GPSFilterSimpleConnectorFactory() {
    }

    public IGPSFilter createFilter(Object[] parameters) {
        // The array must hold exactly three Longs: the time limit in seconds, the maximum meters
        // per second, and the precision in meters. The last two widen to double.
        if (parameters.length != 3) {
            throw new InvalidParameterException("The simple connector filter needs 3 parameters");
        }
        return new GPSFilterSimpleConnector(((Long) parameters[0]).longValue(), ((Long) parameters[1]).longValue(), ((Long) parameters[2]).longValue(), false);
    }

    /**
     * Defaults apply per missing key: 1200 s, 20 m/s, 20 m, and spikes filtered. So a gap over
     * 1200000 ms breaks the track.
     */
    public IGPSFilter createFilter(IParameterSet parameters) {
        long maxDiffTime = parameters.getParameterLong("MaxDiffTime", 1200L);
        long maxMetersPerSec = parameters.getParameterLong("MaxMetersPerSecond", 20L);
        long maxPrecision = parameters.getParameterLong("PrecisionMeters", 20L);
        boolean showSpikes = parameters.getParameterBoolean("showSpikes", false);
        return new GPSFilterSimpleConnector(maxDiffTime, maxMetersPerSec, maxPrecision, showSpikes);
    }

    public String getFilterName() {
        return NAME;
    }
}

/*
 * Builds GPSDataSet instances with a position cap taken from the parameter set, or Long.MAX_VALUE,
 * which in practice never trims.
 */
package com.gallato.calculation.lib.impl.data.gps;

import com.gallato.calculation.lib.api.data.IGPSDataSet;
import com.gallato.calculation.lib.api.data.IGPSDataSetFactory;
import com.gallato.map.lib.api.IMapProj;
import com.gallato.util.lib.api.programparameters.IParameterSet;

public class GPSDataSetFactory implements IGPSDataSetFactory {
	private static final String PARAMETER_MAX_POSITIONS_STORED = "maxPositionsStoredMobile";
	private static final String PARAMETER_IS_MOBILE_APP = "isMobileApp";

	@Override
	public IGPSDataSet createDataSet(IMapProj mapProj, IParameterSet parameterSet) {
		long maxPositionsStored = Long.MAX_VALUE;
		// The cap is read only when the mobile flag is present and true and the cap parameter
		// exists. A configured zero or negative cap disables trimming.
		if (parameterSet.isParameter(PARAMETER_IS_MOBILE_APP) && parameterSet.isParameter(PARAMETER_MAX_POSITIONS_STORED) 
				&& parameterSet.getParameterBoolean(PARAMETER_IS_MOBILE_APP))
			maxPositionsStored = parameterSet.getParameterInt(PARAMETER_MAX_POSITIONS_STORED);
		return new GPSDataSet(mapProj, maxPositionsStored);
	}

}

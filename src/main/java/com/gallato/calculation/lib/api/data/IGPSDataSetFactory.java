/*
 * Creates a track data set for a map projection and a parameter set.
 */
package com.gallato.calculation.lib.api.data;

import com.gallato.map.lib.api.IMapProj;
import com.gallato.util.lib.api.programparameters.IParameterSet;

public interface IGPSDataSetFactory {

	IGPSDataSet createDataSet(IMapProj mapProj, IParameterSet parameterSet);
}

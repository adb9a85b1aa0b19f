package com.gallato.calculation.lib.api.filter;

import com.gallato.util.lib.api.programparameters.IParameterSet;

/**
 * Creates one kind of filter, known by its name.
 */
public interface IGPSFilterFactory {

	String getFilterName();

	IGPSFilter createFilter(IParameterSet paramsSet);

	IGPSFilter createFilter(Object[] arguments);
}

package com.gallato.calculation.lib.api.filter;

import com.gallato.calculation.lib.api.data.IGPSDataSet;
import com.gallato.model.lib.api.data.IPosition;

/**
 * Sees each position added to a data set, and may correct, link or invalidate it.
 */
public interface IGPSFilter {

	void filterGPSPos(IGPSDataSet gpsDataSet, IPosition pos);
}

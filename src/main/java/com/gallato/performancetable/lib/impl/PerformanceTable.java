/*
 * Wraps event data and answers each query by fetching the race data anew through getRaceData, so
 * no results are cached here.
 */
package com.gallato.performancetable.lib.impl;

import com.gallato.calculation.lib.api.data.ICompetitorControlPassingInfo;
import com.gallato.calculation.lib.api.data.IEventData;
import com.gallato.performancetable.lib.api.IPerformanceTable;

import java.util.List;

/**
 * Reads the ranked passings of the default route's controls from the race data.
 */
public class PerformanceTable implements IPerformanceTable {
	private final IEventData eventData;

	public PerformanceTable(IEventData eventData) {
		this.eventData = eventData;
	}

	@Override
	public List<ICompetitorControlPassingInfo> getControlPassingInfoList(int controlIndex) {
		// Passes null as the first argument and controlIndex unchanged.
		return eventData.getRaceData().getControlPassingInfoList(null, controlIndex);
	}
}

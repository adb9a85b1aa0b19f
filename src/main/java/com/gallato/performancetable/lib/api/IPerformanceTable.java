package com.gallato.performancetable.lib.api;

import com.gallato.calculation.lib.api.data.ICompetitorControlPassingInfo;

import java.util.List;

/**
 * The competitors' passings of each control of a race's default route.
 */
public interface IPerformanceTable {
	List<ICompetitorControlPassingInfo> getControlPassingInfoList(int controlIndex);
}

/*
 * Declares the factory that builds a performance table from event data.
 */
package com.gallato.performancetable.lib.api;

import com.gallato.calculation.lib.api.data.IEventData;

public interface IPerformanceTableFactory {
	IPerformanceTable createPerformanceTable(IEventData eventData);
}

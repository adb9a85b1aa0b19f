/*
 * Each call wraps the given event data in a new PerformanceTable; the factory keeps no state
 * between calls.
 */
package com.gallato.performancetable.lib.impl;

import com.gallato.calculation.lib.api.data.IEventData;
import com.gallato.performancetable.lib.api.IPerformanceTable;
import com.gallato.performancetable.lib.api.IPerformanceTableFactory;

public class PerformanceTableFactory implements IPerformanceTableFactory {

	@Override
	public IPerformanceTable createPerformanceTable(IEventData eventData) {
		return new PerformanceTable(eventData);
	}
}

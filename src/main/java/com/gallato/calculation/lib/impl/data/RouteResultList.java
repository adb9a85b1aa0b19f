/*
 * A route-race result list that, after the base class handles a time change, reassigns ranks for
 * that time and then re-sorts its items with the list's comparator.
 */
package com.gallato.calculation.lib.impl.data;

import com.gallato.calculation.lib.api.column.IColumnData;
import com.gallato.calculation.lib.api.data.IRaceData;
import com.gallato.calculation.lib.api.data.IResultItem;
import com.gallato.calculation.lib.api.data.IResultList;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public class RouteResultList extends AbstractResultList implements IResultList
{
	public RouteResultList(IRaceData raceData, final UUID id, Comparator<IResultItem> resultItemComparator, List<IColumnData> columnData) {
		super(raceData, id, resultItemComparator, columnData);
	}
	
	public void timeChanged(int evType, long time)
	{
		super.timeChanged(evType, time);
		// Ranks are set before the sort, so standings reflect the new time even though list order
		// then follows the comparator.
		setRank(time);
		Collections.sort(resultItems, resultItemComparator);
	}

	/**
	 * Returns the first item in current list order with standing 1, or null when no item holds
	 * that standing.
	 */
	public IResultItem getLeader() {
		for(IResultItem item : resultItems) {
			if(item.getStandingNo() == 1)
				return item;
		}
		
		return null;
	}
}

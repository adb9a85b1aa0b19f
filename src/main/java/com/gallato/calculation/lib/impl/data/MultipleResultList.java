/*
 * Combines the result lists of several classes into one, built with no id and no comparator. Each
 * added list registers its class id, and the first one added supplies the comparator and column
 * data for the whole set.
 */
package com.gallato.calculation.lib.impl.data;

import com.gallato.calculation.lib.api.data.IRaceData;
import com.gallato.calculation.lib.api.data.IResultItem;
import com.gallato.calculation.lib.api.data.IResultList;

import java.util.List;
import java.util.UUID;

public class MultipleResultList extends AbstractResultList implements IResultList {
	MultipleResultList(IRaceData raceData) {
		super(raceData, null, null);
	}
	
	public void addResultList(final UUID classId, final IResultList list) {
		addClass(classId);
		// Only the first list sets these; comparators and columns of later lists are ignored.
		if(resultItemComparator == null) {
			resultItemComparator = list.getComparator();
			columnData = list.getColumnData();
		}
	}

	public List<IResultItem> getResults() {
		// force a re-sort on every call
		isSorted = false;
		return super.getResults();
	}
	
	/**
	 * A combined list spanning several classes has no single leader, so this always returns null.
	 */
	public IResultItem getLeader() {
		return null;
	}
}

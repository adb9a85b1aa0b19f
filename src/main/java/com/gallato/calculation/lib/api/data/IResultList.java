package com.gallato.calculation.lib.api.data;

import com.gallato.calculation.lib.api.column.IColumnData;
import com.gallato.timer.lib.api.ITimeUpdateListener;

import java.util.Comparator;
import java.util.List;

/**
 * The ranked result items of a class, updated on each time change of the timer.
 */
public interface IResultList extends ITimeUpdateListener {

	/** @return the items in display order, or the current page of them when paging */
	List<IResultItem> getResults();

	IResultItem getLeader();

	List<IColumnData> getColumnData();

	Comparator<IResultItem> getComparator();

	void enablePaging(int pageSize);

	int nextPage();

	int previousPage();
}

/*
 * Formats each item's elapsed time as HH:mm:ss and sorts rows by it. Rows with no elapsed time are
 * placed after the rows that have one, and are ordered among themselves by competitor name. One
 * static formatter serves every instance.
 */
package com.gallato.calculation.lib.impl.column;

import com.gallato.calculation.lib.api.column.TableRowComparator;
import com.gallato.calculation.lib.api.data.IResultItem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Displays the result's {@link IResultItem#getElapsedTime() elapsed time}.
 */
public class ColumnTimeElapsed extends AbstractColumnData {

	public static final String NAME = "TimeElapsed";
	
	private static final String DEFAULT_HEADER = "ET";
	private static final String EMPTY_STRING = "";
	private static final String EMPTY_RESULT = "-";
	
	private static SimpleDateFormat ELAPSED_TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");
	static {
		// a duration, so it must not be shifted by the local time zone
		ELAPSED_TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	public ColumnTimeElapsed(String header, int width) {
		super(header, width);
	}

	public ColumnTimeElapsed() {
		this(DEFAULT_HEADER, 50);
	}

	@Override
	public Object getValue(IResultItem item) {
		// A zero or negative elapsed time counts as missing and shows "-". Otherwise, 90000 ms
		// formats as 00:01:30.
		if (item.getElapsedTime() <= 0)
			return EMPTY_RESULT;

		Date date = new Date(item.getElapsedTime());
		
		return ELAPSED_TIME_FORMAT.format(date);
	}

	@Override
	public int compare(IResultItem a, IResultItem b) {
		// Negative values are clamped to 0, so they fall into the same no-time group as 0.
		long etA = Math.max(0, a.getElapsedTime());
		long etB = Math.max(0, b.getElapsedTime());
		
		boolean hasETA = etA > 0;
		boolean hasETB = etB > 0;
		
		if (!hasETA && !hasETB)	// none of them has ET => compare by name
			return getName(a).compareTo(getName(b));
		else if (hasETA && !hasETB)	// entries with ET come first
			return -1;
		else if (!hasETA && hasETB)
			return 1;
		else	// both have ET
			return TableRowComparator.compareLongs(etA, etB, true);
	}

	/**
	 * A missing competitor or a missing name yields an empty string, so the name comparison never
	 * receives null.
	 */
	private String getName(IResultItem a) {
		if (a.getCompetitor() == null || a.getCompetitor().getName() == null)
			return EMPTY_STRING;
		return a.getCompetitor().getName();
	}

	@Override
	public int getHorizontalAlignment() {
		return 0;
	}

	@Override
	public boolean canSort() {
		return true;
	}

	@Override
	public String getColumnName() {
		return NAME;
	}

}

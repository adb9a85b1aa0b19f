package com.gallato.calculation.lib.api.column;

import com.gallato.calculation.lib.api.data.IResultItem;

import java.util.Comparator;
import java.util.List;

/**
 * Orders the rows of a result table by its sortable columns, the first one deciding and the next
 * ones breaking ties. A column compares the row further behind as the lower one, so the table
 * lists the rows in reverse of that: the leading row first.
 */
public class TableRowComparator implements Comparator<IResultItem> {

	private final List<IColumnData> columns;

	public TableRowComparator(List<IColumnData> columns) {
		this.columns = columns;
	}

	@Override
	public int compare(IResultItem a, IResultItem b) {
		for (IColumnData column : columns) {
			if (column.canSort()) {
				int result = column.compare(b, a);
				if (result != 0) {
					return result;
				}
			}
		}
		return 0;
	}

	/**
	 * Compares two values, NaN counting as lower than any number.
	 * 
	 * @param descending true to reverse the order
	 */
	public static int compareDoubles(double a, double b, boolean descending) {
		int result;
		if (Double.isNaN(a) || Double.isNaN(b)) {
			result = Double.isNaN(a) ? (Double.isNaN(b) ? 0 : -1) : 1;
		} else {
			result = Double.compare(a, b);
		}
		return descending ? -result : result;
	}

	public static int compareDoublesAscending(double a, double b) {
		return compareDoubles(a, b, false);
	}

	/**
	 * Compares two times, a value of 0 or less (no time) counting as lower than any time.
	 * 
	 * @param descending true to reverse the order
	 */
	public static int compareLongs(long a, long b, boolean descending) {
		int result;
		if (a <= 0 || b <= 0) {
			result = a <= 0 ? (b <= 0 ? 0 : -1) : 1;
		} else {
			result = a < b ? -1 : (a == b ? 0 : 1);
		}
		return descending ? -result : result;
	}
}

/*
 * Shows an item's standing number and sorts rows by it.
 */
package com.gallato.calculation.lib.impl.column;

import com.gallato.calculation.lib.api.data.IResultItem;

public class ColumnRowNumber extends AbstractColumnData {

	private static final String					NAME	= "RowNumber";

	public ColumnRowNumber(String header, int width) {
		super(header, width);
	}

	public ColumnRowNumber() {
		this("", 17);
	}
	
	@Override
	public Object getValue(IResultItem item) {
		int standingNo = item.getStandingNo();
		// Integer.MAX_VALUE and values below 1 mean there is no standing, so such rows show "-"
		// instead of a number.
		if (standingNo == Integer.MAX_VALUE || standingNo < 1)
			return "-";
		return standingNo;
	}

	@Override
	public int compare(IResultItem a, IResultItem b) {
		// Integer.MAX_VALUE is passed to the shared comparison as the same no-standing value that
		// getValue checks for.
		return super.compareTwoRows(a, a.getStandingNo(), b, b.getStandingNo(), Integer.MAX_VALUE);
	}

	@Override
	public int getHorizontalAlignment() {
		return 4;
	}

	@Override
	public boolean canSort() {
		return true;
	}

	@Override
	public boolean showsRaceStatus() {
		return false;
	}

	@Override
	public boolean isColorized() {
		return true;
	}

	@Override
	public String getColumnName() {
		return NAME;
	}
	
}

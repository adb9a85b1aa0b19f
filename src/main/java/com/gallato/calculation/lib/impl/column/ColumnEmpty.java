/*
 * A spacer column that shows an empty string in every row, with an empty header by default and a
 * width chosen by the caller.
 */
package com.gallato.calculation.lib.impl.column;

import com.gallato.calculation.lib.api.data.IResultItem;

public class ColumnEmpty extends AbstractColumnData {

	private static final String NAME = "Empty";

	public ColumnEmpty(int width) {
		super("", width);
	}

	public ColumnEmpty(String header, int width) {
		super(header, width);
	}

	@Override
	public String getColumnName() {
		return NAME;
	}

	@Override
	public int getHorizontalAlignment() {
		return 2;
	}

	@Override
	public Object getValue(IResultItem item) {
		return "";
	}

}

/*
 * A text column with the name of the item's group, or "-" when the item has no group.
 */
package com.gallato.calculation.lib.impl.column;

import com.gallato.calculation.lib.api.data.IResultItem;

public class ColumnGroup extends AbstractStringColumnData {

	static final String NAME = "Group";

	public ColumnGroup(String header, int width) {
		super(header, width);
	}

	@Override
	protected String getString(IResultItem item) {
		if (item.getGroup() == null)
			return "-";
		return item.getGroup().getName();
	}

	@Override
	public int getHorizontalAlignment() {
		return 2;
	}

	@Override
	public String getColumnName() {
		return NAME;
	}

}

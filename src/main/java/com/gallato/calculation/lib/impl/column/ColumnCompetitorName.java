/*
 * Text column for the competitor's full name with the column name "Name"; getString supplies the
 * string to AbstractStringColumnData.
 */
package com.gallato.calculation.lib.impl.column;

import com.gallato.calculation.lib.api.data.IResultItem;

public class ColumnCompetitorName extends AbstractStringColumnData {

	private static final String NAME = "Name";

	public ColumnCompetitorName() {
		super("name", 75);
	}

	public ColumnCompetitorName(String name, int width) {
		super(name, width);
	}

	public ColumnCompetitorName(String name) {
		super(name, 75);
	}

	@Override
	protected String getString(IResultItem item) {
		// Requires a row whose competitor is set.
		return item.getCompetitor().getName();
	}

	@Override
	public String getColumnName() {
		return NAME;
	}

	@Override
	public int getHorizontalAlignment() {
		return 2;
	}
}

/*
 * Supplies the competitor's short name to AbstractStringColumnData, which both shows it as the
 * cell value and sorts rows by it.
 */
package com.gallato.calculation.lib.impl.column;

import com.gallato.calculation.lib.api.data.IResultItem;

/**
 * Text column holding the competitor's short name (initials).
 */
public class ColumnCompetitorIni extends AbstractStringColumnData {

	private static final String NAME = "Ini";

	public ColumnCompetitorIni(String header, int width) {
		super(header, width);
	}

	@Override
	protected String getString(IResultItem item) {
		// A null short name is passed on as is; the base compare ranks it lowest.
		return item.getCompetitor().getShortName();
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

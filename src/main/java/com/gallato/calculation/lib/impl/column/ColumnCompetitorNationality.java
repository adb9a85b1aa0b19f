/*
 * Text column for the competitor's nationality; the defaults "nat." and 25 are passed to the
 * superclass.
 */
package com.gallato.calculation.lib.impl.column;

import com.gallato.calculation.lib.api.data.IResultItem;

public class ColumnCompetitorNationality extends AbstractStringColumnData {
	private static final String NAME = "Nationality";

	public ColumnCompetitorNationality() {
		super("nat.", 25);
	}

	public ColumnCompetitorNationality(String name) {
		super(name, 25);
	}

	public ColumnCompetitorNationality(String name, int width) {
		super(name, width);
	}

	@Override
	protected String getString(IResultItem row) {
		// Requires a competitor on the row, and returns the stored string unchanged.
		return row.getCompetitor().getNationality();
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

/*
 * Passes OffsetIn.km to ColumnCompetitorOffset and reports the column name "Km" independently of
 * the header.
 */
package com.gallato.calculation.lib.impl.column;

import com.gallato.calculation.lib.api.column.IColumnData;

/**
 * The distance travelled, in km.
 */
public class ColumnCompetitorKm extends ColumnCompetitorOffset {

	private static final String NAME = "Km";

	public ColumnCompetitorKm(String header, int width) {
		super(IColumnData.OffsetIn.km, null, header, width);
	}

	@Override
	public String getColumnName() {
		return NAME;
	}
}

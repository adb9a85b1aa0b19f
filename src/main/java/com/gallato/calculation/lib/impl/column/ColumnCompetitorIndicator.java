package com.gallato.calculation.lib.impl.column;

import com.gallato.calculation.lib.api.data.IResultItem;
import com.gallato.model.lib.api.event.RaceCompetitorStatusType;

/**
 * Indicates a competitor that is no longer racing by its race status, such as RETIRED. The cell
 * of a racing competitor is empty.
 */
public class ColumnCompetitorIndicator extends AbstractColumnData {

	private static final String NAME = "Indicator";

	private final int horizontalAlignment;

	public ColumnCompetitorIndicator(String header, int width, int horizontalAlignment) {
		super(header, width);
		this.horizontalAlignment = horizontalAlignment;
	}

	@Override
	public Object getValue(IResultItem item) {
		RaceCompetitorStatusType status = item.getRaceStatus();
		return status == null || status == RaceCompetitorStatusType.RACING ? "" : status.name();
	}

	@Override
	public String getColumnName() {
		return NAME;
	}

	@Override
	public int getHorizontalAlignment() {
		return horizontalAlignment;
	}
}

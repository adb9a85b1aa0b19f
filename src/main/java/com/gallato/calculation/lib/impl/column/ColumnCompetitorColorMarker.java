package com.gallato.calculation.lib.impl.column;

import com.gallato.calculation.lib.api.data.IResultItem;
import com.gallato.util.lib.api.image.IColor;

/**
 * Marker in the competitor's colour. The value is the colour as "#RRGGBB", or "-" when the
 * competitor has none.
 */
public class ColumnCompetitorColorMarker extends AbstractColumnData {

	private static final String NAME = "ColorMarker";

	public ColumnCompetitorColorMarker(String header, int width) {
		super(header, width);
	}

	@Override
	public Object getValue(IResultItem item) {
		IColor color = item.getCompetitor().getColor();
		if (color == null) {
			return "-";
		}
		return String.format("#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
	}

	@Override
	public String getColumnName() {
		return NAME;
	}

	@Override
	public int getHorizontalAlignment() {
		return 0;
	}
}

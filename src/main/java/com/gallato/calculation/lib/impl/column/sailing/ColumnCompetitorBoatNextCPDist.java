/*
 * Supplies a right-aligned column with a sailing boat's distance to its next control, formatted by
 * the inherited formatDistance, and sorts rows by standing number.
 */
package com.gallato.calculation.lib.impl.column.sailing;

import com.gallato.calculation.lib.api.column.IColumnData;
import com.gallato.calculation.lib.api.data.IResultItem;
import com.gallato.calculation.lib.api.data.ISailingResultItem;
import com.gallato.calculation.lib.impl.column.AbstractDistanceColumnData;

import javax.swing.SwingConstants;

public class ColumnCompetitorBoatNextCPDist extends AbstractDistanceColumnData {

	
	public static final String NAME = "BoatNExtCPDist";
	
	public ColumnCompetitorBoatNextCPDist(String name,int width,IColumnData.OffsetIn offsetIn, String displayMode) {
		super(name, width,offsetIn, displayMode);
	}

	@Override
	public Object getValue(IResultItem data) {
		ISailingResultItem item = (ISailingResultItem) data;
		// Only a negative value becomes a dash; a NaN distance is passed on to formatDistance
		// unchanged.
		if (item.getDistToNextControl()<0){
			return "-";
		}

		return formatDistance(item.getDistToNextControl());
	}

	/**
	 * Same ordering as the distance-to-finish column: descending standing number, with the
	 * distance left out of the comparison.
	 */
	@Override
	public int compare(IResultItem data, IResultItem toCompare) {
		return toCompare.getStandingNo()-data.getStandingNo();
	}

	@Override
	public boolean canSort() {
		return true;
	}

	@Override
	public String getColumnName() {
		return NAME;
	}

	@Override
	public int getHorizontalAlignment() {
		return SwingConstants.RIGHT;
	}

}

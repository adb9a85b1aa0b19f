/*
 * Supplies a right-aligned column showing a sailing boat's remaining distance to the finish
 * through the inherited formatDistance, with a dash when that distance is negative or NaN. Rows
 * sort by standing number rather than by the distance itself.
 */
package com.gallato.calculation.lib.impl.column.sailing;

import com.gallato.calculation.lib.api.column.IColumnData;
import com.gallato.calculation.lib.api.data.IResultItem;
import com.gallato.calculation.lib.api.data.ISailingResultItem;
import com.gallato.calculation.lib.impl.column.AbstractDistanceColumnData;

import javax.swing.SwingConstants;

/**
 * Distance to finish
 *
 */
public class ColumnCompetitorBoatDistFinish extends AbstractDistanceColumnData {

	public static final String NAME = "BoatDistFinish";
	
	
	public ColumnCompetitorBoatDistFinish(String name,int width,IColumnData.OffsetIn offsetIn, String displayMode) {
		super(name, width,offsetIn, displayMode);
	}		
	
	@Override
	public Object getValue(IResultItem data) {
		ISailingResultItem item = (ISailingResultItem) data;
		if (item.getDistToFinish()<0){
			return "-";
		}
		if (Double.isNaN(item.getDistToFinish())){
			return "-";
		}

		return formatDistance(item.getDistToFinish());
	}

	/**
	 * Subtracting data's standing number from toCompare's gives descending order of standing
	 * number.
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

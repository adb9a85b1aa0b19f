/*
 * Shows a route item's remaining distance to the finish, formatted by the distance base class, and
 * sorts rows by it in ascending order. Every item passed in must be an IRouteResultItem, since
 * both methods cast it without checking.
 */
package com.gallato.calculation.lib.impl.column;

import com.gallato.calculation.lib.api.column.IColumnData;
import com.gallato.calculation.lib.api.data.IResultItem;
import com.gallato.calculation.lib.api.data.IRouteResultItem;

public class ColumnDistFinish extends AbstractDistanceColumnData {
	public static final String NAME = "RouteSportsDistFinish";
	private static final String NO_DATA = "-";

	public ColumnDistFinish(String header, int width, IColumnData.OffsetIn offsetIn, String displayMode) {
		super(header, width, offsetIn, displayMode);
	}

	@Override
	public Object getValue(IResultItem item) {
		IRouteResultItem routeItem = (IRouteResultItem) item;
		// Double.MAX_VALUE marks an unknown distance and is shown as "-".
		if (routeItem.getDistToFinish().doubleValue() == Double.MAX_VALUE)
			return NO_DATA;
		else
			return formatDistance(routeItem.getDistToFinish());
	}

	@Override
	public int compare(IResultItem a, IResultItem b) {
		IRouteResultItem rA = (IRouteResultItem) a;
		IRouteResultItem rB = (IRouteResultItem) b;
		// Distances are truncated to int first, so 1200.7 and 1200.2 compare as equal.
		return rA.getDistToFinish().intValue() - rB.getDistToFinish().intValue();
	}

	@Override
	public int getHorizontalAlignment() {
		return 4;
	}

	@Override
	public boolean canSort() {
		return true;
	}

	@Override
	public String getColumnName() {
		return NAME;
	}

}

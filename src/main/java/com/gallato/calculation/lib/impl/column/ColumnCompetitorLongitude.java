/*
 * Table column that shows the current position's longitude to four decimal places and sorts rows
 * by it. The decimal symbols are shared by all instances, and each instance keeps its own
 * formatter.
 */
package com.gallato.calculation.lib.impl.column;

import com.gallato.calculation.lib.api.data.IResultItem;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class ColumnCompetitorLongitude extends AbstractColumnData {
	private static final String NAME = "Longitude";
	/**
	 * Shared across instances. The static block fixes '.' as the decimal separator, so the text is
	 * the same in every locale.
	 */
	private static final DecimalFormatSymbols formatSymbols = new DecimalFormatSymbols();
	private DecimalFormat latLonFormat; 
	
	static{
		formatSymbols.setDecimalSeparator('.');
	}
	
	public ColumnCompetitorLongitude() {
		super("lon", 30);
		latLonFormat = new DecimalFormat("0.0000", formatSymbols);
	}

	public ColumnCompetitorLongitude(String name, int width) {
		super(name, width);
		latLonFormat = new DecimalFormat("0.0000", formatSymbols);
	}

	@Override
	public Object getValue(IResultItem item) {
		// A missing position displays as "-". For example, 8.25 displays as "8.2500".
		if (item.getCurrentPosition() == null) {
			return "-";
		}
		Double longitude = item.getCurrentPosition().getLongitude();
		return latLonFormat.format(longitude);
	}

	@Override
	public int compare(IResultItem a, IResultItem b) {
		// Rows without a position are ordered by short name and placed before positioned rows.
		// Positioned rows compare b against a, which puts larger longitudes first.
		if(a.getCurrentPosition()==null && b.getCurrentPosition() ==null ){
			return a.getCompetitor().getShortName().compareTo(b.getCompetitor().getShortName());
		}else if(a.getCurrentPosition()==null && b.getCurrentPosition() !=null ){
			return -1;
		}else if(a.getCurrentPosition()!=null && b.getCurrentPosition() ==null ){
			return 1;
		}
		return Double.compare(b.getCurrentPosition().getLongitude(), a.getCurrentPosition().getLongitude());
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
		return 2;
	}
}

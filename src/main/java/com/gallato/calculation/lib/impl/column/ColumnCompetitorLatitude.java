/*
 * Table column that shows the current position's latitude to four decimal places and sorts rows by
 * it. Each instance builds its own formatter from one symbols object that all instances share.
 */
package com.gallato.calculation.lib.impl.column;

import com.gallato.calculation.lib.api.data.IResultItem;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class ColumnCompetitorLatitude extends AbstractColumnData {
	private static final String NAME = "Latitude";
	/**
	 * Shared by every instance. The static block sets '.' as the decimal separator, so the output
	 * does not depend on the default locale.
	 */
	private static final DecimalFormatSymbols formatSymbols = new DecimalFormatSymbols();
	private DecimalFormat latLonFormat; 
	
	static{
		formatSymbols.setDecimalSeparator('.');
	}
	
	public ColumnCompetitorLatitude() {
		super("lat", 30);
		latLonFormat = new DecimalFormat("0.0000", formatSymbols);
	}

	public ColumnCompetitorLatitude(String name, int width) {
		super(name, width);
		latLonFormat = new DecimalFormat("0.0000", formatSymbols);
	}

	@Override
	public Object getValue(IResultItem item) {
		// A row with no current position shows "-". Otherwise, for example, 47.5 shows as
		// "47.5000".
		if (item.getCurrentPosition() == null) {
			return "-";
		}
		Double latitude = item.getCurrentPosition().getLatitude();
		return latLonFormat.format(latitude);
	}

	@Override
	public int compare(IResultItem a, IResultItem b) {
		// Rows without a position sort among themselves by competitor short name, and they come
		// ahead of rows that have a position. Positioned rows are compared with the arguments
		// swapped, so the higher latitude comes first.
		if(a.getCurrentPosition()==null && b.getCurrentPosition() ==null ){
			return a.getCompetitor().getShortName().compareTo(b.getCompetitor().getShortName());
		}else if(a.getCurrentPosition()==null && b.getCurrentPosition() !=null ){
			return -1;
		}else if(a.getCurrentPosition()!=null && b.getCurrentPosition() ==null ){
			return 1;
		}
		return Double.compare(b.getCurrentPosition().getLatitude(), a.getCurrentPosition().getLatitude());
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

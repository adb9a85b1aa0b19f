/*
 * Supplies a centred column showing a sailing boat's heading as a whole number followed by SYMBOL.
 * It shows "Fin" once the boat has finished and a dash when no heading is known. Negative headings
 * are shifted into the positive range for display only.
 */
package com.gallato.calculation.lib.impl.column.sailing;

import com.gallato.calculation.lib.api.data.IResultItem;
import com.gallato.calculation.lib.api.data.ISailingResultItem;
import com.gallato.calculation.lib.impl.column.AbstractColumnData;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import javax.swing.SwingConstants;

public class ColumnCompetitorHeading extends AbstractColumnData {

	private static final String NAME = "Heading";

	/**
	 * Default symbols follow the default locale, and the pattern "0" drops all decimals using
	 * DecimalFormat's default half-even rounding.
	 */
	private static final DecimalFormatSymbols pFormatSymbols = new DecimalFormatSymbols();
	private static final DecimalFormat headingFormat;
	private static final String SYMBOL = "\u00B0";
	static {
		headingFormat = new DecimalFormat("0", pFormatSymbols);
	}
	
	public ColumnCompetitorHeading() {
		super("heading",20);
	}
	
	public ColumnCompetitorHeading(String name,int width) {
		super(name, width);
	}
	
	

	@Override
	public Object getValue(IResultItem data) {
		ISailingResultItem item = (ISailingResultItem) data;
		
		if ( item.getFinishTime() > 0 )
		{
			return "Fin";
		}

		else if ( Double.isNaN(item.getHeading()) )
		{
			return "-";
		}

		double d = item.getHeading();
		// Example: -30 becomes 330; a value below -360 would still be negative after this single
		// shift.
		if (d < 0)
			d += 360;
		// Example: 359.6 rounds and prints as "360".
		return headingFormat.format(d) + SYMBOL;
	}
	
	
	

	@Override
	public int compare(IResultItem data, IResultItem toCompare) {
		ISailingResultItem scd1 = (ISailingResultItem)data;
		ISailingResultItem scd2 = (ISailingResultItem)toCompare;
		
		// Sorts by descending heading, using the raw value without the 360 shift. The values
		// are compared exactly.
		return Double.compare(scd2.getHeading(), scd1.getHeading());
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
		return SwingConstants.CENTER;
	}


}

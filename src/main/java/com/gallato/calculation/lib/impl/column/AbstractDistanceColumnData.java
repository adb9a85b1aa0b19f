package com.gallato.calculation.lib.impl.column;

import com.gallato.calculation.lib.api.column.IColumnData;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * Column showing a distance, with its unit: in meters, km or nm as asked, or without a unit
 * given in meters up to 9999 m and in km above. A display mode is a DecimalFormat pattern for the
 * number.
 */
public abstract class AbstractDistanceColumnData extends AbstractColumnData {

	private static final double METERS_PER_KM = 1000d;
	private static final double METERS_PER_NM = 1852d;
	private static final double MAX_METERS_SHOWN = 9999d;
	private static final DecimalFormatSymbols FORMAT_SYMBOLS = new DecimalFormatSymbols();

	static {
		// '.' is always the decimal separator, whatever the default locale.
		FORMAT_SYMBOLS.setDecimalSeparator('.');
	}

	private final IColumnData.OffsetIn offsetIn;
	private final DecimalFormat numberFormat;

	public AbstractDistanceColumnData(String header, int width) {
		this(header, width, null, null);
	}

	public AbstractDistanceColumnData(String header, int width, IColumnData.OffsetIn offsetIn, String displayMode) {
		super(header, width);
		this.offsetIn = offsetIn;
		this.numberFormat = displayMode == null || displayMode.isEmpty() ? null : new DecimalFormat(displayMode,
				FORMAT_SYMBOLS);
	}

	protected Object formatDistance(double meters) {
		IColumnData.OffsetIn unit = offsetIn;
		if (unit == null) {
			unit = meters > MAX_METERS_SHOWN ? IColumnData.OffsetIn.km : IColumnData.OffsetIn.meters;
		}
		switch (unit) {
		case km:
			return format(meters / METERS_PER_KM, "0.0") + "km";
		case nm:
			return format(meters / METERS_PER_NM, "0.00") + "nm";
		default:
			return format(meters, "0") + "m";
		}
	}

	private String format(double value, String defaultPattern) {
		if (numberFormat != null) {
			return numberFormat.format(value);
		}
		return new DecimalFormat(defaultPattern, FORMAT_SYMBOLS).format(value);
	}
}

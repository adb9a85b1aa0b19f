/*
 * Shows the current position's speed as a non-negative value, passed with the chosen unit and the
 * one-decimal format to the inherited formaSpeed. The single-argument constructor sets the header
 * to the unit label. The other constructor keeps the given name, and setSpeedIn changes the unit
 * without changing the header.
 */
package com.gallato.calculation.lib.impl.column;

import com.gallato.calculation.lib.api.column.IColumnData;
import com.gallato.calculation.lib.api.column.TableRowComparator;
import com.gallato.calculation.lib.api.data.IResultItem;
import com.gallato.model.lib.api.data.IPosition;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class ColumnCompetitorSpeed extends AbstractColumnData {

	private static final String KMH = "km/h";
	private static final String KNOTS = "knots";
	private static final String MINKM = "min/km";
	private static final String MIN100M = "min/100m";
	private static final String NAME = "Speed";
	private static final String NO_DATA = "-";
	/**
	 * Shared by every instance. The static block sets '.' as the decimal separator before
	 * SPEED_FORMAT is built from these symbols.
	 */
	private static final DecimalFormatSymbols FORMAT_SYMBOLS = new DecimalFormatSymbols();
	private static final DecimalFormat SPEED_FORMAT;

	static{
		FORMAT_SYMBOLS.setDecimalSeparator('.');
		SPEED_FORMAT = new DecimalFormat("0.0", FORMAT_SYMBOLS);
	}

	private IColumnData.SpeedIn speedIn = IColumnData.SpeedIn.KmH;

	public ColumnCompetitorSpeed(IColumnData.SpeedIn speedIn) {
		super(KMH, 30);
		this.speedIn = speedIn;
		switch (this.speedIn) {
		case KmH:
			header = KMH;
			break;
		case Knots:
			header = KNOTS;
			break;
		case MinKm:
			header = MINKM;
			break;
		case MinSec100m:
			header = MIN100M;
			break;
		default:
			break;
		}
	}

	public ColumnCompetitorSpeed(IColumnData.SpeedIn speedIn, String name, int width) {
		super(name, width);
		this.speedIn = speedIn;
	}

	@Override
	public Object getValue(IResultItem item) {
		// A null row, competitor or position each display "-".
		if (item == null) {
			return NO_DATA;
		}
		if (item.getCompetitor() == null) {
			return NO_DATA;
		}
		
		if (item.getCurrentPosition() == null) {
			return NO_DATA;
		}
		return formaSpeed(Math.abs(item.getCurrentPosition().getSpeed()), getSpeedIn(), SPEED_FORMAT);
	}

	/**
	 * Unlike getValue, this keeps the sign of the speed, and missing data becomes NaN for the
	 * ascending comparison.
	 */
	private double getSpeed(IResultItem item) {
		if (item.getCompetitor() == null) {
			return Double.NaN;
		}
		IPosition pos = item.getCurrentPosition();
		if (pos == null) {
			return Double.NaN;
		}
		return pos.getSpeed();
	}

	public int compare(IResultItem a, IResultItem b) {
		// For pace units, rows without a position come first. Next come rows whose position speed
		// is below 1, tied with each other. Only rows at 1 or above reach the ascending speed
		// comparison.
		if (IColumnData.SpeedIn.MinKm.equals(getSpeedIn()) || IColumnData.SpeedIn.MinSec100m.equals(getSpeedIn())) {
			if (a.getCurrentPosition() == null && b.getCurrentPosition() == null) {
				return 0;
			}
			if (a.getCurrentPosition() == null && b.getCurrentPosition() != null) {
				return -1;
			}
			if (a.getCurrentPosition() != null && b.getCurrentPosition() == null) {
				return 1;
			}
			if (a.getCurrentPosition().getSpeed()<1 ) {
				if (b.getCurrentPosition().getSpeed()<1 ) {
					return 0;
				}
				return -1;
			}
			if (b.getCurrentPosition().getSpeed() < 1 ) {
				return 1;
			}
		}
		return TableRowComparator.compareDoublesAscending(getSpeed(a), getSpeed(b));
	}

	public IColumnData.SpeedIn getSpeedIn() {
		return speedIn;
	}

	/**
	 * Affects later display and sorting only; the header keeps the value it got at construction.
	 */
	public void setSpeedIn(IColumnData.SpeedIn speedIn) {
		this.speedIn = speedIn;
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
		return 4;
	}
}

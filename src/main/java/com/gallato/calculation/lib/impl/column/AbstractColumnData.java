package com.gallato.calculation.lib.impl.column;

import com.gallato.calculation.lib.api.column.IColumnData;
import com.gallato.calculation.lib.api.column.IColumnFormatter;
import com.gallato.calculation.lib.api.data.IResultItem;
import com.gallato.util.lib.api.programparameters.IParameterSet;

import java.text.DecimalFormat;

/**
 * Base of the result table columns: header, width and formatter, with defaults for a column that
 * cannot be sorted. Like the columns built on it, compare orders the row further behind as the
 * lower one.
 */
public abstract class AbstractColumnData implements IColumnData {

	private static final String NO_PACE = "-:--";
	private static final String PACE_FORMAT = "%1$d:%2$02d";

	protected String header;
	protected IColumnFormatter columnFormatter;
	private final int width;

	public AbstractColumnData(String header, int width) {
		this.header = header;
		this.width = width;
	}

	@Override
	public Object getHeader() {
		return header;
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public void addColumnFormatter(IColumnFormatter formatter) {
		this.columnFormatter = formatter;
	}

	/**
	 * Columns without parameters of their own ignore them.
	 */
	@Override
	public void addCustomProperty(String customPropertyName, IParameterSet parameterSet) {
	}

	@Override
	public boolean canSort() {
		return false;
	}

	/**
	 * A column that cannot be sorted finds all rows equal.
	 */
	@Override
	public int compare(IResultItem a, IResultItem b) {
		return 0;
	}

	@Override
	public boolean isColorized() {
		return false;
	}

	@Override
	public boolean showsRaceStatus() {
		return true;
	}

	/**
	 * Compares two rows by an int value where a lower value ranks ahead, such as the standing. The
	 * missing value ranks behind every other one.
	 */
	protected int compareTwoRows(IResultItem a, int valueA, IResultItem b, int valueB, int missingValue) {
		if (valueA == valueB) {
			return 0;
		}
		if (valueA == missingValue) {
			return -1;
		}
		if (valueB == missingValue) {
			return 1;
		}
		return valueA < valueB ? 1 : -1;
	}

	/**
	 * Formats a speed given in km/h in the unit asked for. The paces (minutes per km or per 100 m)
	 * are shown as m:ss, or "-:--" below 1 km/h.
	 */
	protected String formaSpeed(double kmPerHour, IColumnData.SpeedIn unit, DecimalFormat format) {
		switch (unit) {
		case Knots:
			return format.format(kmPerHour / 1.852);
		case MinKm:
			return formatPace(kmPerHour, 60);
		case MinSec100m:
			return formatPace(kmPerHour, 6);
		default:
			return format.format(kmPerHour);
		}
	}

	/**
	 * @param minutesAt1KmH the minutes the distance takes at 1 km/h
	 */
	private String formatPace(double kmPerHour, double minutesAt1KmH) {
		if (kmPerHour < 1) {
			return NO_PACE;
		}
		long seconds = Math.round(minutesAt1KmH * 60 / kmPerHour);
		return String.format(PACE_FORMAT, seconds / 60, seconds % 60);
	}

	/**
	 * @return the unit named (ignoring case), or the default for a missing or unknown name
	 */
	public IColumnData.SpeedIn parseSpeed(String unitName, IColumnData.SpeedIn defaultUnit) {
		if (unitName != null) {
			for (IColumnData.SpeedIn unit : IColumnData.SpeedIn.values()) {
				if (unit.name().equalsIgnoreCase(unitName.trim())) {
					return unit;
				}
			}
		}
		return defaultUnit;
	}

	/**
	 * Reads the unit from the parameter customPropertyName + "SpeedIn".
	 */
	protected IColumnData.SpeedIn parseSpeed(String customPropertyName, IParameterSet params,
			IColumnData.SpeedIn defaultUnit) {
		return parseSpeed(params.getParameter(customPropertyName + "SpeedIn"), defaultUnit);
	}
}

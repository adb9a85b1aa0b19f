package com.gallato.calculation.lib.api.column;

import com.gallato.calculation.lib.api.data.IResultItem;
import com.gallato.util.lib.api.programparameters.IParameterSet;

/**
 * One column of a result table: its header, width and alignment, the value it shows for a result
 * item, and how it orders two items.
 */
public interface IColumnData {

	/** Unit a distance is shown in. */
	public enum OffsetIn {
		meters, km, nm
	}

	/** Unit a speed is shown in. */
	public enum SpeedIn {
		KmH, Knots, MinKm, MinSec100m
	}

	Object getHeader();

	int getWidth();

	/**
	 * @return the alignment of the values, as the SwingConstants codes (0 centre, 2 left, 4 right)
	 */
	int getHorizontalAlignment();

	/**
	 * @return the type name of the column, as used in the column parameters
	 */
	String getColumnName();

	Object getValue(IResultItem item);

	int compare(IResultItem a, IResultItem b);

	boolean canSort();

	boolean isColorized();

	boolean showsRaceStatus();

	void addColumnFormatter(IColumnFormatter formatter);

	/**
	 * Lets the column read its own extra parameters, named customPropertyName + key.
	 */
	void addCustomProperty(String customPropertyName, IParameterSet properties);
}

package com.gallato.calculation.lib.api.column;

import com.gallato.calculation.lib.api.data.IEventData;
import com.gallato.util.lib.api.programparameters.IParameterSet;

import java.util.List;

/**
 * Creates result table columns by type name or from the event parameters.
 */
public interface IColumnFactory {

	/**
	 * @return the columns described by the parameters, or null when there is none
	 */
	List<IColumnData> createColumns(IParameterSet props, String prefix);

	List<IColumnData> createRows(IParameterSet props, String prefix);

	/**
	 * @return the column, or null for an unknown type
	 */
	IColumnData createColumn(String type, String name, int size);

	IColumnData createColumn(String type, String name, int size, IColumnData.OffsetIn offsetIn, String displayMode);

	IColumnData createColumn(String type, String name, int size, IColumnData.SpeedIn speedIn);

	int getColumnCombinedWidth(IEventData eventData);

	int getColumnCombinedWidth(List<IColumnData> columns);
}

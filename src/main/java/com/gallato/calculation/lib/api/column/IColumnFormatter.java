package com.gallato.calculation.lib.api.column;

/**
 * Turns a raw column value into the value displayed.
 */
public interface IColumnFormatter {

	Object format(Object value);
}

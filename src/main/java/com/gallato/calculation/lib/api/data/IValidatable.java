package com.gallato.calculation.lib.api.data;

/**
 * Something a filter can mark as invalid.
 */
public interface IValidatable {

	boolean isValid();

	void setValid(boolean valid);
}

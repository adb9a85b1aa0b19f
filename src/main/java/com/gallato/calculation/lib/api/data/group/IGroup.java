package com.gallato.calculation.lib.api.data.group;

/**
 * A group of competitors racing close together.
 */
public interface IGroup {

	String getName();
}

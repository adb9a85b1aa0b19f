/*
 * Accepts Observer instances, whose update takes a property name, timestamp, source and data.
 */
package com.gallato.common.lib.api.observer;

public interface Observable {
	void addObserver(Observer observer);
}

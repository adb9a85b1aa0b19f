/*
 * Receives updates from an Observable: a property name, a timestamp, the source and the attached
 * data.
 */
package com.gallato.common.lib.api.observer;

public interface Observer {
	void update(String propertyName, long timeStamp, Observable source, Object data);
}

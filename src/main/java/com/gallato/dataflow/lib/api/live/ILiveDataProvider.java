/*
 * Delivers live data to listeners subscribed per TypeDescriptor. Connection listeners track the
 * data source, and getTimeOfServer answers through an ITimeOfServer callback.
 */
package com.gallato.dataflow.lib.api.live;

import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;

/**
 * A source of live data, subscribed per TypeDescriptor.
 */
public interface ILiveDataProvider {

	String getIdentifier();

	boolean isLiveConnected();

	void subscribe(TypeDescriptor descriptor, ILiveDataListener listener);

	void unsubscribe(TypeDescriptor descriptor, ILiveDataListener listener);

	void addConnectionListener(IConnectionListener listener);

	void removeConnectionListener(IConnectionListener listener);

	void getTimeOfServer(ITimeOfServer callback);
}

package com.gallato.dataflow.lib.api.live;

/**
 * Told when a live provider gets or loses its data source, or fails to connect.
 */
public interface IConnectionListener {

	void connected();

	void disconnected();

	void connectError(String info);
}

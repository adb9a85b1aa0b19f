package com.gallato.dataflow.lib.api.live;

/**
 * Receives the data of a subscribed type as it arrives live (the IData bytes).
 */
public interface ILiveDataListener {

	void liveData(byte[] bytes);
}

package com.gallato.subscription.lib.impl;

/**
 * Told by a data controller how the live connection and the loading of the stored data go.
 */
public interface IInternalStatusListener {

	void liveDataConnected();

	void liveDataDisconnected();

	void liveDataConnectError(String error);

	void storedDataBegin();

	void storedDataEnd();

	/** Fraction of the stored data loaded, 0 to 1 */
	void storedDataProgress(float progress);

	void storedDataError(String error);

	/** No more data will be delivered */
	void stopped();
}

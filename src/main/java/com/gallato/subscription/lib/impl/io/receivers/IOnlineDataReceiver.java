package com.gallato.subscription.lib.impl.io.receivers;

import com.gallato.dataflow.lib.api.data.DataOnlineBytes;

/**
 * Receives the records of an online type.
 */
public interface IOnlineDataReceiver extends IDataReceiver {

	void onlineData(DataOnlineBytes data);
}

package com.gallato.subscription.lib.impl.io.receivers;

import com.gallato.dataflow.lib.api.data.DataLatestBytes;

/**
 * Receives the records of a latest-value type.
 */
public interface ILatestDataReceiver extends IDataReceiver {

	void latestData(DataLatestBytes data, boolean live);
}

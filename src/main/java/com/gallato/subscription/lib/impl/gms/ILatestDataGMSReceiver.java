package com.gallato.subscription.lib.impl.gms;

import com.gallato.dataflow.lib.api.data.DataLatestMessage;

/**
 * Receives the latest messages of the kinds it accepts.
 */
public interface ILatestDataGMSReceiver {

	boolean isCompatible(int kind);

	void latestMessage(DataLatestMessage message, boolean live);
}

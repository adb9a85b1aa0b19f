package com.gallato.subscription.lib.impl.gms;

import com.gallato.dataflow.lib.api.data.DataOnlineMessage;

/**
 * Receives the online messages of the kinds it accepts.
 */
public interface IOnlineDataGMSReceiver {

	boolean isCompatible(int kind);

	void onlineMessage(DataOnlineMessage message);

	/** The listener the receiver serves; receivers are removed by it */
	Object getListener();
}

package com.gallato.dataflow.lib.api.live.server;

import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;

/**
 * Told by a live server's subscription table when subscribers of a type come and go.
 */
public interface ISubscriptionInfo {

	void addedSubscription(TypeDescriptor type, int objectHash);

	void removedSubscription(TypeDescriptor type, int objectHash);

	/** The first subscriber of the type arrived */
	void someSubscriptions(TypeDescriptor type);

	/** The last subscriber of the type left */
	void noSubscriptions(TypeDescriptor type);
}

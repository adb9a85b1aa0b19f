package com.gallato.subscription.lib.impl.gms;

import com.gallato.subscription.lib.impl.io.controllers.TypeController;
import com.gallato.subscription.lib.impl.io.receivers.AbstractDataReceiver;

/**
 * Base of the receivers of general messages, which are registered with the
 * GMSSubscriptionsReceiver of a subscriber.
 */
public abstract class AbstractOnlineDataGMSReceiver extends AbstractDataReceiver {

	/** The listener the receiver serves; receivers are removed by it */
	public abstract Object getListener();

	/**
	 * @return the controller of a data type this receiver also needs besides the general
	 *         messages, or null
	 */
	public TypeController getTypeController() {
		return null;
	}
}

package com.gallato.subscription.lib.api;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Static utility class that hands out the one ISubscriberFactory, found with a ServiceLoader.
 */
public class SubscriptionLocator {

	/** The currently registered subscriber factory */
	private static ISubscriberFactory subscriberFactory;

	/**
	 * @return the registered ISubscriberFactory
	 * @throws Error if none is available
	 */
	public static synchronized ISubscriberFactory getSusbcriberFactory() {
		if (subscriberFactory == null) {
			Iterator<ISubscriberFactory> iterator = ServiceLoader.load(ISubscriberFactory.class).iterator();
			if (!iterator.hasNext()) {
				throw new Error("No subscriber factory registered");
			}
			subscriberFactory = iterator.next();
		}
		return subscriberFactory;
	}

	/**
	 * @param subscriberFactory
	 *            ISubscriberFactory to be set
	 */
	public static synchronized void registerSubscriberFactory(ISubscriberFactory subscriberFactory) {
		SubscriptionLocator.subscriberFactory = subscriberFactory;
	}
}

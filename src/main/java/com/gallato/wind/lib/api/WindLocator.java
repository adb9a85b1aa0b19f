package com.gallato.wind.lib.api;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Finds the wind estimator factory through ServiceLoader on first use and caches the first one
 * found.
 */
public class WindLocator {

	private static IWindDirectionEstimatorFactory factory;

	public static synchronized IWindDirectionEstimatorFactory getWindDirectionEstimatorFactory()
			throws WindFactoryNotExistsException {
		if (factory == null) {
			Iterator<IWindDirectionEstimatorFactory> iterator = ServiceLoader.load(IWindDirectionEstimatorFactory.class)
					.iterator();
			if (!iterator.hasNext()) {
				throw new WindFactoryNotExistsException("No wind direction estimator factory registered");
			}
			factory = iterator.next();
		}
		return factory;
	}
}

package com.gallato.performancetable.lib.api;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Finds the performance table factory through ServiceLoader on first use and caches the first one
 * found. Throws Error when none is found.
 */
public class PerformanceTableLocator {

	private static IPerformanceTableFactory factory;

	public static synchronized IPerformanceTableFactory getPerformanceTableFactory() {
		if (factory == null) {
			Iterator<IPerformanceTableFactory> iterator = ServiceLoader.load(IPerformanceTableFactory.class).iterator();
			if (iterator.hasNext()) {
				factory = iterator.next();
			} else {
				throw new Error("No performance table factory registered");
			}
		}
		return factory;
	}
}

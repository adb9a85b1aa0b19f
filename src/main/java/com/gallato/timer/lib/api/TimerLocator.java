package com.gallato.timer.lib.api;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Finds the timer factory through ServiceLoader on first use and caches the first one found.
 * registerTimerFactory replaces it (the Android app registers ApiTimerFactory).
 */
public class TimerLocator {

	private static ITimerFactory timerFactory;

	/**
	 * Throws Error when no implementation is found.
	 */
	public static synchronized ITimerFactory getTimerFactory() {
		if (timerFactory == null) {
			Iterator<ITimerFactory> iterator = ServiceLoader.load(ITimerFactory.class).iterator();
			if (iterator.hasNext()) {
				timerFactory = iterator.next();
			} else {
				throw new Error("No timer factory registered");
			}
		}
		return timerFactory;
	}

	public static synchronized void registerTimerFactory(ITimerFactory factory) {
		timerFactory = factory;
	}
}

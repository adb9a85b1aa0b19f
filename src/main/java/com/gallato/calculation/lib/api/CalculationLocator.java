package com.gallato.calculation.lib.api;

import com.gallato.calculation.lib.api.column.IColumnFactory;
import com.gallato.calculation.lib.api.data.IEventDataFactory;
import com.gallato.calculation.lib.api.data.IGPSDataSetFactory;
import com.gallato.calculation.lib.api.filter.IGPSFilter;
import com.gallato.calculation.lib.api.filter.IGPSFilterFactory;
import com.gallato.calculation.lib.api.leaderline.ILeaderLineFactory;
import com.gallato.util.lib.api.programparameters.IParameterSet;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.ServiceLoader;

/**
 * Finds the calculation services through ServiceLoader on first use and caches the first one
 * found. Filters are created by the filter factory whose name matches, ignoring case.
 */
public class CalculationLocator {

	private static IEventDataFactory eventDataFactory;
	private static IColumnFactory columnFactory;
	private static IGPSDataSetFactory gpsDataSetFactory;
	private static ILeaderLineFactory leaderLineFactory;
	private static Map<String, IGPSFilterFactory> filterFactories;

	/**
	 * Throws Error when no implementation is found.
	 */
	private static <T> T load(Class<T> service) {
		Iterator<T> iterator = ServiceLoader.load(service).iterator();
		if (iterator.hasNext()) {
			return iterator.next();
		}
		throw new Error("No " + service.getSimpleName() + " registered");
	}

	public static synchronized IEventDataFactory getEventDataFactory() {
		if (eventDataFactory == null) {
			eventDataFactory = load(IEventDataFactory.class);
		}
		return eventDataFactory;
	}

	public static synchronized IColumnFactory getColumnFactory() {
		if (columnFactory == null) {
			columnFactory = load(IColumnFactory.class);
		}
		return columnFactory;
	}

	public static synchronized IGPSDataSetFactory getGPSDataSetFactory() {
		if (gpsDataSetFactory == null) {
			gpsDataSetFactory = load(IGPSDataSetFactory.class);
		}
		return gpsDataSetFactory;
	}

	public static synchronized ILeaderLineFactory getLeaderLineFactory() {
		if (leaderLineFactory == null) {
			leaderLineFactory = load(ILeaderLineFactory.class);
		}
		return leaderLineFactory;
	}

	/**
	 * All filter factories are loaded on the first call. Duplicate names keep the last one.
	 */
	private static synchronized IGPSFilterFactory getFilterFactory(String name) {
		if (filterFactories == null) {
			filterFactories = new HashMap<String, IGPSFilterFactory>();
			for (IGPSFilterFactory factory : ServiceLoader.load(IGPSFilterFactory.class)) {
				filterFactories.put(factory.getFilterName().toLowerCase(Locale.ENGLISH), factory);
			}
		}
		return filterFactories.get(name.toLowerCase(Locale.ENGLISH));
	}

	/**
	 * @return the filter configured from the parameters, or null for an unknown name
	 */
	public static IGPSFilter createGPSFilter(String name, IParameterSet params) {
		IGPSFilterFactory factory = getFilterFactory(name);
		return factory == null ? null : factory.createFilter(params);
	}

	/**
	 * @return the filter made from the arguments, or null for an unknown name
	 */
	public static IGPSFilter createGPSFilter(String name, Object... args) {
		IGPSFilterFactory factory = getFilterFactory(name);
		return factory == null ? null : factory.createFilter(args);
	}
}

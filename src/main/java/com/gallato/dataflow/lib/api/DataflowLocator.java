package com.gallato.dataflow.lib.api;

import com.gallato.dataflow.lib.api.statistics.IStatisticsService;
import com.gallato.dataflow.lib.api.statistics.IStatisticsServiceFactory;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Static utility class that allows instances of implementing classes of IDataProviderFactory to call this class
 * and register itselves.
 * <p>
 * gallaTo specific functionality should call the DataflowLocator to obtain the available implementations and use them internally.
 */
public class DataflowLocator {

	/** The currently registered provider factory */
	private static IDataProviderFactory dataProviderFactory;
	/** The currently registered statisticsService */
	private static IStatisticsService statisticsService;

	/**
	 * 
	 * @return the registered IDataProviderFactory, or null if none is available
	 */
	public static synchronized IDataProviderFactory getDataProviderFactory() {
		// The lookup runs only while no factory is set. If ServiceLoader finds nothing, null is
		// returned and the lookup is retried on the next call.
		if (dataProviderFactory == null) {
			ServiceLoader<IDataProviderFactory> serviceLoader = ServiceLoader
					.load(IDataProviderFactory.class);
			Iterator<IDataProviderFactory> iterator = serviceLoader.iterator();
			if (iterator.hasNext()) {
				// Only the first implementation found is used. Any further ones on the class path
				// are ignored.
				dataProviderFactory = iterator.next();
			}
		}
		
		return dataProviderFactory;
	}

	/**
	 * @param dataProviderFactory
	 *            IDataProviderFactory to be set
	 */
	synchronized public static void registerDataProviderFactory(IDataProviderFactory dataProviderFactory) {
		// A registered factory replaces any looked-up one and stops later lookups. Registering
		// null makes the next getDataProviderFactory() search again.
		DataflowLocator.dataProviderFactory = dataProviderFactory;
	}
	
	/**
	 * 
	 * @return the statistics service that is registered by a class implementing IStatisticsServiceFactory
	 * @throws Error if no IStatisticsServiceFactory is registered
	 */
	public static synchronized IStatisticsService getStatisticsService() {		
		if (statisticsService == null) {
			ServiceLoader<IStatisticsServiceFactory> serviceLoader = ServiceLoader
					.load(IStatisticsServiceFactory.class);
			Iterator<IStatisticsServiceFactory> iterator = serviceLoader.iterator();
			if (iterator.hasNext()) {
				// The factory is used once. Only the service it creates is cached and returned
				// from then on.
				statisticsService = iterator.next().createStatisticsService();
			} else {
				// Unlike the provider factory, a missing statistics service is fatal and raises an
				// Error.
				throw new Error("No statistics service registered");
			}
		}
		return statisticsService;
	}
}

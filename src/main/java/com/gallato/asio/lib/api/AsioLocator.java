package com.gallato.asio.lib.api;

import com.gallato.asio.lib.api.record.IRecordManager;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * This is the service locator for IO services
 */
public class AsioLocator {
	
	/**
	 * Cached after the first lookup. registerRecordManager replaces it.
	 */
	private static IRecordManager recordManager = null;

	/**
	 * Returns the registered IO record management service
	 * @return the IO record management service
	 */
	public static synchronized IRecordManager getRecordManager(){
		if (null == recordManager){
			final ServiceLoader<IRecordManager> loader = ServiceLoader.load(IRecordManager.class);
			final Iterator<IRecordManager> iterator = loader.iterator();
			if (iterator.hasNext()){
				recordManager = iterator.next();
			} else {
				throw new Error("No record manager registered");
			}
		}
		return recordManager;
	}

	/**
	 * Optional registration of the IO record manager service. 
	 * It is recommended to register the service as an implementation of
	 * <code>IRecordManager</code> interface via the service provider 
	 * mechanism. 
	 * @param recordManager the implementation of the IO record manager
	 */
	public static synchronized void registerRecordManager(IRecordManager recordManager) {
		// Registering null makes the next getRecordManager fall back to ServiceLoader.
		AsioLocator.recordManager = recordManager;
	}

}

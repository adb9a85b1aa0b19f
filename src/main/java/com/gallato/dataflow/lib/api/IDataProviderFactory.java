package com.gallato.dataflow.lib.api;

import com.gallato.asio.lib.api.IOService;
import com.gallato.common.lib.api.service.IServiceProvider;
import com.gallato.dataflow.lib.api.live.ILiveDataProvider;
import com.gallato.dataflow.lib.api.stored.IDataProviderCallback;
import com.gallato.dataflow.lib.api.stored.IStoredDataProvider;
import com.gallato.dataflow.lib.api.stored.IStoredDataProviderAsync;

import java.net.URI;

/**
 * An Interface to a factory that can create IStoredDataProvider and ILiveDataProvider.
 * <p>
 * Implementations are looked up with a ServiceLoader by the DataflowLocator class, which keeps a single instance.
 */
public interface IDataProviderFactory extends IServiceProvider{
	
	/**
	 * Creates a {@link IStoredDataProvider}
	 * 
	 * @param controlEndpoint
	 * @param ioService
	 * @param racePlaceKeyword
	 * @param raceName
	 * @return the created provider
	 * @throws ProviderCreationException
	 */
	public IStoredDataProvider createStoredDataProvider(URI controlEndpoint,
			IOService ioService, String racePlaceKeyword, String raceName)
			throws ProviderCreationException; 

	/**
	 * Creates a {@link IStoredDataProviderAsync}
	 * 
	 * @param controlEndpoint
	 * @param ioService
	 * @param racePlaceKeyword
	 * @param raceName
	 * @param callbackAdapter
	 * @return the created provider
	 * @throws ProviderCreationException
	 */
	public IStoredDataProviderAsync createDataProviderAsync(URI controlEndpoint,
			IOService ioService, String racePlaceKeyword, String raceName,
			IDataProviderCallback callbackAdapter)
			throws ProviderCreationException;
	
	/**
	 * Creates a {@link ILiveDataProvider}
	 * 
	 * @param controlEndpoint
	 * @param ioService
	 * @param racePlaceKeyword
	 * @param raceName
	 * @return the created provider
	 * @throws ProviderCreationException
	 */
	public ILiveDataProvider createLiveDataProvider(
			URI controlEndpoint,
			IOService ioService,
			String racePlaceKeyword,
			String raceName)
			throws ProviderCreationException;

}

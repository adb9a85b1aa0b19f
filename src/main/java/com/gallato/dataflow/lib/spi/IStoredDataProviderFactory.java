/*
 * Declares two ways to build a stored data provider from a URI, the IOService it uses and the
 * group and user strings: create returns an IStoredDataProvider, createAsync an
 * IStoredDataProviderAsync and also takes a callback. Either may throw ProviderCreationException.
 */
package com.gallato.dataflow.lib.spi;

import com.gallato.asio.lib.api.IOService;
import com.gallato.common.lib.api.service.IServiceProvider;
import com.gallato.dataflow.lib.api.ProviderCreationException;
import com.gallato.dataflow.lib.api.stored.IDataProviderCallback;
import com.gallato.dataflow.lib.api.stored.IStoredDataProvider;
import com.gallato.dataflow.lib.api.stored.IStoredDataProviderAsync;

import java.net.URI;

/**
 * Creates stored providers for the URIs it accepts. Found with a ServiceLoader.
 */
public interface IStoredDataProviderFactory extends IServiceProvider {

	IStoredDataProvider create(URI uri, IOService service, String group, String user)
			throws ProviderCreationException;

	IStoredDataProviderAsync createAsync(URI uri, IOService service, String group, String user,
			IDataProviderCallback callback) throws ProviderCreationException;
}

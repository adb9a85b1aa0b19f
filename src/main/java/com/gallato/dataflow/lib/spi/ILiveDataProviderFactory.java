package com.gallato.dataflow.lib.spi;

import com.gallato.asio.lib.api.IOService;
import com.gallato.common.lib.api.service.IServiceProvider;
import com.gallato.dataflow.lib.api.ProviderCreationException;
import com.gallato.dataflow.lib.api.live.ILiveDataProvider;

import java.net.URI;

/**
 * Creates live providers for the URIs it accepts. Found with a ServiceLoader.
 */
public interface ILiveDataProviderFactory extends IServiceProvider {

	ILiveDataProvider create(URI uri, IOService service, String signinGroup, String identifier)
			throws ProviderCreationException;
}

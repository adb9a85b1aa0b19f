/*
 * Creates TCPStoredDataProvider instances for tcp URIs, connecting to the URI's host and port;
 * only the synchronous provider is offered.
 */
package com.gallato.dataflow.lib.prov.stored.tcp;

import com.gallato.asio.lib.api.IOService;
import com.gallato.dataflow.lib.api.ProviderCreationException;
import com.gallato.dataflow.lib.api.stored.IDataProviderCallback;
import com.gallato.dataflow.lib.api.stored.IStoredDataProvider;
import com.gallato.dataflow.lib.api.stored.IStoredDataProviderAsync;
import com.gallato.dataflow.lib.spi.IStoredDataProviderFactory;

import java.net.InetSocketAddress;
import java.net.URI;

public class TCPStoredProviderFactory implements IStoredDataProviderFactory {
	private static final String NAME = "stored-tcp";

	@Override public boolean accept(URI uri) {
		// A null URI or any other scheme is rejected.
		return uri == null ? false : "tcp".equals(uri.getScheme());
	}
	
	@Override
	public IStoredDataProvider create(URI uri, IOService m_ioService, String group, String user) throws ProviderCreationException {
		// Only the host and port are used; the path and query play no part.
		InetSocketAddress address = new InetSocketAddress(uri.getHost(), uri.getPort());
		return new TCPStoredDataProvider(m_ioService, address, group, user);
	}

	@Override
	public IStoredDataProviderAsync createAsync(URI uri, IOService m_ioService, String group, String user,
			IDataProviderCallback callback) throws ProviderCreationException {
		// Always fails, so callers needing an asynchronous provider must use another factory.
		throw new ProviderCreationException("Impossible to create the provider");
	}

	@Override
	public String getProviderName() {
		return NAME;
	}

}

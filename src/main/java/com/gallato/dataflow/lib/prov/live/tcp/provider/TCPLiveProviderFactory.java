/*
 * Matches "tcp" URIs and turns them into LiveDataProviderTCP instances that always reconnect.
 */
package com.gallato.dataflow.lib.prov.live.tcp.provider;

import com.gallato.asio.lib.api.IOService;
import com.gallato.dataflow.lib.api.ProviderCreationException;
import com.gallato.dataflow.lib.api.live.ILiveDataProvider;
import com.gallato.dataflow.lib.spi.ILiveDataProviderFactory;

import java.net.InetSocketAddress;
import java.net.URI;

/**
 * This class create instances of {@link ILiveDataProvider} for the "tcp" scheme.
 * The URI has the form "tcp://host:port", e.g. "tcp://127.0.0.1:5544"
 */
public class TCPLiveProviderFactory implements ILiveDataProviderFactory {

	/**
	 * The factory's own name, separate from the "tcp" scheme it accepts.
	 */
	private static final String NAME = "live-tcp";

	@Override
	public boolean accept(URI uri) {
		if (uri != null) {
			// The scheme comparison is case-sensitive.
			return "tcp".equals(uri.getScheme());
		}
		return false;
	}

	@Override
	public String getProviderName() {
		return NAME;
	}

	@Override
	public ILiveDataProvider create(URI uri, IOService service, String signinGroup, String identifier) throws ProviderCreationException {
		// A URI without a port gives -1, which makes InetSocketAddress throw
		// IllegalArgumentException; the host name is resolved when the address is created.
		return new LiveDataProviderTCP(service, new InetSocketAddress(uri.getHost(), uri.getPort()), true, signinGroup, identifier);
	}
}

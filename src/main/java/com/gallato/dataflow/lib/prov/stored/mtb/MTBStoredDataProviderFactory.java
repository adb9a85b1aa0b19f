/*
 * Supplies providers for stored data reachable by URL. The http, https and file schemes are
 * accepted; create returns a blocking MTBStoredDataProvider and createAsync an MTBDataReader that
 * reports through the given callback, both built from the URI converted to a URL.
 */
package com.gallato.dataflow.lib.prov.stored.mtb;

import com.gallato.asio.lib.api.IOService;
import com.gallato.dataflow.lib.api.ProviderCreationException;
import com.gallato.dataflow.lib.api.stored.IDataProviderCallback;
import com.gallato.dataflow.lib.api.stored.IStoredDataProvider;
import com.gallato.dataflow.lib.api.stored.IStoredDataProviderAsync;
import com.gallato.dataflow.lib.prov.stored.mtb.stream.MTBDataReader;
import com.gallato.dataflow.lib.spi.IStoredDataProviderFactory;

import java.net.MalformedURLException;
import java.net.URI;

public class MTBStoredDataProviderFactory implements IStoredDataProviderFactory {
	private static final String NAME = "stored-mtb";
	
	@Override
	public boolean accept(final URI uri) {
		// A null URI is rejected here rather than failing on getScheme.
		if (uri == null) return false;
		if ("http".equals(uri.getScheme())) return true;
		if ("https".equals(uri.getScheme())) return true;
		if ("file".equals(uri.getScheme())) return true;

		return false;
	}

	@Override
	public IStoredDataProvider create(final URI uri, final IOService service, final String group, final String user) throws ProviderCreationException {
		try {
			final String scheme = uri.getScheme();
			if ("http".equals(scheme)) {
				// The three scheme branches build the same provider. Only the scheme check
				// differs.
				return new MTBStoredDataProvider(uri.toURL());
			}
			if ("https".equals(scheme)) {
				return new MTBStoredDataProvider(uri.toURL());
			}
			if ("file".equals(scheme)) {
				return new MTBStoredDataProvider(uri.toURL());
			}
		} catch (MalformedURLException e) {
			// A URI that cannot become a URL is wrapped as a creation failure, not returned as
			// null.
			throw new ProviderCreationException(e);
		}
		// Any scheme other than the three accepted ones yields null.
		return null;
	}
	
	@Override
	public IStoredDataProviderAsync createAsync(final URI uri, final IOService service, final String group, final String user, final IDataProviderCallback callback) throws ProviderCreationException {
		try {
			final String scheme = uri.getScheme();
			if ("http".equals(scheme)) {
				return new MTBDataReader(uri.toURL(), callback);
			}
			if ("https".equals(scheme)) {
				return new MTBDataReader(uri.toURL(), callback);
			}
			if ("file".equals(scheme)) {
				return new MTBDataReader(uri.toURL(), callback);
			}
		} catch (MalformedURLException e) {
			throw new ProviderCreationException(e);
		}
		// As in create, other schemes yield null and conversion errors are thrown.
		return null;
	}

	@Override
	public String getProviderName() {
		return NAME;
	}

}

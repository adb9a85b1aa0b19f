/*
 * Turns a control endpoint URI into a live, stored or async stored provider. Each lookup runs a
 * fresh ServiceLoader scan of the live or stored factory type and takes the first factory whose
 * accept takes the URI, in the order ServiceLoader yields them. Stored and async creation share
 * getStored, which throws ProviderCreationException when no factory accepts. Live creation makes
 * the same check inline.
 */
package com.gallato.dataflow.lib.impl;

import com.gallato.asio.lib.api.IOService;
import com.gallato.dataflow.lib.api.IDataProviderFactory;
import com.gallato.dataflow.lib.api.ProviderCreationException;
import com.gallato.dataflow.lib.api.live.ILiveDataProvider;
import com.gallato.dataflow.lib.api.stored.IDataProviderCallback;
import com.gallato.dataflow.lib.api.stored.IStoredDataProvider;
import com.gallato.dataflow.lib.api.stored.IStoredDataProviderAsync;
import com.gallato.dataflow.lib.spi.ILiveDataProviderFactory;
import com.gallato.dataflow.lib.spi.IStoredDataProviderFactory;

import java.net.URI;
import java.util.ServiceLoader;

/**
 * Creates the providers with the first live or stored provider factory (found with a
 * ServiceLoader) that accepts the URI, i.e. by the URI's scheme.
 */
public class DataProviderFactory implements IDataProviderFactory {

	private static final String NAME = "dataflow";

	@Override
	public boolean accept(URI uri) {
		// The live scan runs first; the stored scan runs only when no live factory accepts.
		return findLive(uri) != null || findStored(uri) != null;
	}

	@Override
	public String getProviderName() {
		return NAME;
	}

	@Override
	public IStoredDataProvider createStoredDataProvider(URI controlEndpoint, IOService ioService,
			String racePlaceKeyword, String raceName) throws ProviderCreationException {
		return getStored(controlEndpoint).create(controlEndpoint, ioService, racePlaceKeyword, raceName);
	}

	@Override
	public IStoredDataProviderAsync createDataProviderAsync(URI controlEndpoint, IOService ioService,
			String racePlaceKeyword, String raceName, IDataProviderCallback callbackAdapter)
			throws ProviderCreationException {
		return getStored(controlEndpoint).createAsync(controlEndpoint, ioService, racePlaceKeyword, raceName,
				callbackAdapter);
	}

	@Override
	public ILiveDataProvider createLiveDataProvider(URI controlEndpoint, IOService ioService,
			String racePlaceKeyword, String raceName) throws ProviderCreationException {
		ILiveDataProviderFactory factory = findLive(controlEndpoint);
		if (factory == null) {
			throw new ProviderCreationException("No live data provider for " + controlEndpoint);
		}
		return factory.create(controlEndpoint, ioService, racePlaceKeyword, raceName);
	}

	private static IStoredDataProviderFactory getStored(URI uri) throws ProviderCreationException {
		IStoredDataProviderFactory factory = findStored(uri);
		if (factory == null) {
			throw new ProviderCreationException("No stored data provider for " + uri);
		}
		return factory;
	}

	private static ILiveDataProviderFactory findLive(URI uri) {
		// ServiceLoader.load returns a new loader on each call, so the factories are instantiated
		// again on every lookup and none is cached.
		for (ILiveDataProviderFactory factory : ServiceLoader.load(ILiveDataProviderFactory.class)) {
			if (factory.accept(uri)) {
				return factory;
			}
		}
		// null means that no factory accepted; accept turns this into false and the create methods
		// turn it into an exception.
		return null;
	}

	private static IStoredDataProviderFactory findStored(URI uri) {
		for (IStoredDataProviderFactory factory : ServiceLoader.load(IStoredDataProviderFactory.class)) {
			if (factory.accept(uri)) {
				return factory;
			}
		}
		return null;
	}
}

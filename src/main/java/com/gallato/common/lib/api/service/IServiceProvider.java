package com.gallato.common.lib.api.service;

import java.net.URI;

/**
 * A provider found through ServiceLoader that serves the URIs it accepts.
 */
public interface IServiceProvider {
	boolean accept(URI uri);

	String getProviderName();
}

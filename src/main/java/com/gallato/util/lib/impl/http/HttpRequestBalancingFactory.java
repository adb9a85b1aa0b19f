package com.gallato.util.lib.impl.http;

import com.gallato.util.lib.api.http.IHttpRequestBalancing;

/**
 * This class is a factory for {@link IHttpRequestBalancing} which is a balancing system that controls the
 * requests among servers
 */
public class HttpRequestBalancingFactory {

	private static IHttpRequestBalancing balancer;

	/**
	 * Get an instance of {@link IHttpRequestBalancing}
	 * 
	 * @return the shared balancer, created on first use
	 */
	public static synchronized IHttpRequestBalancing getInstance() {
		// Created lazily once; the method lock makes concurrent first calls share one instance.
		if (balancer == null) {
			balancer = new GallaToRequestBalancing();
		}
		return balancer;
	}
}

/*
 * Holds registered server names; get takes a path and a completion listener and returns a Thread.
 */
package com.gallato.util.lib.api.http;

public interface IHttpRequestBalancing {
	void registerServer(String serverName);

	void unregisterServer(String serverName);

	void unregisterAll();

	Thread get(String path, IRequestCompletedListener responseListener);
}

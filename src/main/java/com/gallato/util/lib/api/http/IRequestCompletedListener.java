/*
 * Completion callback given the method, server, path and response code, plus either the body or
 * the error.
 */
package com.gallato.util.lib.api.http;

public interface IRequestCompletedListener {
	void onSuccess(HTTPMethods method, String server, String path, int responseCode, String response);

	void onFailure(HTTPMethods method, String server, String path, int responseCode, Throwable error);
}

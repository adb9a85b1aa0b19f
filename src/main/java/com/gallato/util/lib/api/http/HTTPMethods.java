package com.gallato.util.lib.api.http;

/**
 * HTTP request methods; toString gives the verb.
 */
public enum HTTPMethods {
	GET, POST, PUT, DELETE
}

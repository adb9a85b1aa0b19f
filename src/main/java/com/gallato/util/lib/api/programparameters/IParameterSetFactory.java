/*
 * Builds a parameter set from one URI or a list; only the overloads that take an int timeout
 * declare TimeOutException.
 */
package com.gallato.util.lib.api.programparameters;

import com.gallato.util.lib.api.exceptions.TimeOutException;

import java.net.URI;
import java.util.List;

public interface IParameterSetFactory {
	IParameterSet createParameterSet(URI uri);

	IParameterSet createParameterSet(URI uri, int timeout) throws TimeOutException;

	IParameterSet createParameterSet(List<URI> uris);

	IParameterSet createParameterSet(List<URI> uris, int timeout) throws TimeOutException;
}

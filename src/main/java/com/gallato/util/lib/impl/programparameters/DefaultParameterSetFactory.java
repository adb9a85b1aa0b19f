/*
 * Creates DefaultParameterSet instances from a single URI or from a list of URIs read in order.
 */
package com.gallato.util.lib.impl.programparameters;

import com.gallato.util.lib.api.exceptions.TimeOutException;
import com.gallato.util.lib.api.programparameters.IParameterSet;
import com.gallato.util.lib.api.programparameters.IParameterSetFactory;

import java.net.URI;
import java.util.List;

public class DefaultParameterSetFactory implements IParameterSetFactory {

	@Override
	public IParameterSet createParameterSet(URI uri) {
		try {
			// -1 applies no timeout, and a TimeOutException becomes a null result; the overloads
			// that take a timeout let it propagate instead.
			return new DefaultParameterSet(uri, -1);
		} catch (TimeOutException toe) {
			return null;
		}
	}
	
	@Override
	public IParameterSet createParameterSet(URI uri, int timeout) throws TimeOutException{
		return new DefaultParameterSet(uri, timeout);
	}
	
	@Override
	public IParameterSet createParameterSet(List<URI> uris) {
		try {
			return new DefaultParameterSet(uris, -1);
		} catch (TimeOutException toe) {
			return null;
		}
	}

	@Override
	public IParameterSet createParameterSet(List<URI> uris, int timeout) throws TimeOutException {
		return new DefaultParameterSet(uris, timeout);
	}

}

/*
 * Holds string parameters by key and converts them on request into typed values: numbers,
 * booleans, enums, UUIDs, URLs, URIs, date longs and IColor. Most typed getters come in pairs, one
 * taking only the key and one also taking a fallback value. Reading from a URI and reloading
 * declare TimeOutException; a ready flag is kept through isReady and setIsReady, and getURIs lists
 * the URIs.
 */
package com.gallato.util.lib.api.programparameters;

import com.gallato.util.lib.api.exceptions.TimeOutException;
import com.gallato.util.lib.api.image.IColor;

import java.net.URI;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Program parameters read from "key: value" files.
 */
public interface IParameterSet {
	/**
	 * TimeOutException carries the URI whose read timed out in its message.
	 */
	void reload() throws TimeOutException;

	void readParametersFromFile(URI uri) throws TimeOutException;

	void setupDefaultParameters(URI fileURI);

	String setParameter(String key, String val);

	boolean isParameter(String key);

	String getParameter(String key);

	String getParameter(String key, String defalt);

	Iterator<String> getParameters();

	UUID getParameterUUID(String key);

	URL makeProperURL(String str);

	URL getParameterURL(String key);

	float getParameterFloat(String key);

	float getParameterFloat(String key, float defVal);

	double getParameterDouble(String key);

	double getParameterDouble(String key, double defVal);

	int getParameterInt(String key);

	int getParameterInt(String key, int defVal);

	long getParameterLong(String key);

	long getParameterLong(String key, long defVal);

	boolean getParameterBoolean(String key);

	boolean getParameterBoolean(String key, boolean defVal);

	<T extends Enum<T>> T getParameterEnum(Class<T> cls, String key);

	<T extends Enum<T>> T getParameterEnum(Class<T> cls, String key, T defVal);

	long getParameterDateLong(String key);

	long getParameterDateLong(String key, long deflt);

	URI getParameterURI(String key);

	IColor getParameterColor(String key);

	void resetParameters();

	void add(IParameterSet par);

	List<URI> getURIs();

	boolean isReady();

	void setIsReady(boolean ready);
}

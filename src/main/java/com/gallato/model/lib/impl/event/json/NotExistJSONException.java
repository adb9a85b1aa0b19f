package com.gallato.model.lib.impl.event.json;

/**
 * Exception that indicate that the JSON doesn't exist.
 * 
 */
public class NotExistJSONException extends Exception {

	private String url;

	/**
	 * Create an instance of class.
	 * 
	 * @param url
	 */
	public NotExistJSONException(String url) {
		this.url = url;
	}

	@Override
	public String getMessage() {
		// Built on each call. A null url prints as "null".
		return "The url " + url + " doesn't exist";
	}
}

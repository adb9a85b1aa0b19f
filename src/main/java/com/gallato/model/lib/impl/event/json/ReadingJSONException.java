package com.gallato.model.lib.impl.event.json;

/**
 * Exception that indicate that a error in reading the JSON has occured.
 * 
 */
public class ReadingJSONException extends Exception {

	private String url;

	/**
	 * Create an instance of class.
	 * 
	 * @param url
	 */
	public ReadingJSONException(String url) {
		this.url = url;
	}

	/**
	 * Create an instance of class.
	 * 
	 * @param url
	 */
	public ReadingJSONException(String url, Exception e) {
		// Keeps the cause. The one-argument constructor has none.
		super(e);
		this.url = url;
	}

	@Override
	public String getMessage() {
		// The cause is not part of this message.
		return "Error reading the json service " + url;
	}
}

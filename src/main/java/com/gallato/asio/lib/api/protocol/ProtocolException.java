package com.gallato.asio.lib.api.protocol;

/**
 * A record that breaks the protocol: a bad size or a body that does not decode.
 */
public class ProtocolException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ProtocolException(String message) {
		super(message);
	}
}

package com.gallato.asio.lib.api.protocol;

import com.gallato.util.lib.api.Duration;

/**
 * Session timing shared by clients and servers. A reader gives up after DEFAULT_TIME_OUT of
 * silence, so it must stay well above the keep-alive interval.
 */
public final class GallaToDefaultConfiguration {

	public static final Duration DEFAULT_RECONNECT = new Duration(5, Duration.Unit.SECONDS);

	public static final Duration DEFAULT_KEEPALIVE = new Duration(10, Duration.Unit.SECONDS);

	public static final Duration DEFAULT_TIME_OUT = new Duration(30, Duration.Unit.SECONDS);

	private GallaToDefaultConfiguration() {
	}
}

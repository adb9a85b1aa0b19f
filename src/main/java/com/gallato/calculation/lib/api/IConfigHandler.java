package com.gallato.calculation.lib.api;

/**
 * Handler notified when new configurations arrive from the server.
 */
public interface IConfigHandler {

	void newConfigs();
}

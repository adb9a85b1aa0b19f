package com.gallato.model.lib.api.event;

/**
 * Where a race's stored data comes from: an MTB file or a TCP data server.
 */
public enum DataSource {
	FILE_MTB, DATASERVER_TCP
}

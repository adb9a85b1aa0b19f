/*
 * A named, identified series that groups a list of races.
 */
package com.gallato.model.lib.api.event;

import java.util.List;
import java.util.UUID;

public interface IRaceSerie {
	UUID getId();

	String getName();

	List<IRace> getRaces();
}

package com.gallato.model.lib.api.route;

import java.net.URL;
import java.util.List;

public interface IPathRouteFactory {
	/**
	 * Reads the path routes of a path-route file.
	 */
	List<IPathRoute> createPathRoute(URL url);
}

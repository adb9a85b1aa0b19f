package com.gallato.subscription.lib.api.route;

import com.gallato.model.lib.api.route.IRoute;

/**
 * Told when the attributes of a route change.
 */
public interface IRoutesListener {

	void updateRoute(IRoute route);
}

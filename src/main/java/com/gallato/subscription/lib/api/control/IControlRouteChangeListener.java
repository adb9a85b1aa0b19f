package com.gallato.subscription.lib.api.control;

import com.gallato.model.lib.api.route.IControlRoute;
import com.gallato.model.lib.api.route.IPathRoute;

/**
 * Told when a route of the race changes, with the time of the change.
 */
public interface IControlRouteChangeListener {

	void gotRouteChange(IControlRoute route, long timestamp);

	void gotRouteChange(IPathRoute route, long timestamp);
}

/*
 * Told, with the route itself, when a subscribed moving route changes.
 */
package com.gallato.calculation.lib.api.data.route;

public interface IMovingRouteChangeListener {

	void notifyRouteChange(IMovingRoute route);
}

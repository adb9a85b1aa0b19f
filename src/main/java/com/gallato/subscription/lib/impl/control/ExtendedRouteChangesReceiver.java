/*
 * Applies the latest extended route data to an event's routes and reports each change. setup
 * registers a receiver for an event-and-race descriptor with a LatestTypeController. latestData
 * then finds the route by the message identifier and stores the new metadata on it. For control
 * routes it also updates their controls against the event, then calls the listener with the
 * message timestamp.
 */
package com.gallato.subscription.lib.impl.control;

import com.gallato.dataflow.lib.api.data.DataLatestBytes;
import com.gallato.dataflow.lib.api.data.ExtendedDataRoute;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.model.lib.api.event.IEvent;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.model.lib.api.route.IControlRoute;
import com.gallato.model.lib.api.route.IRoute;
import com.gallato.model.lib.impl.route.ControlRoute;
import com.gallato.model.lib.impl.route.PathRoute;
import com.gallato.subscription.lib.api.control.IControlRouteChangeListener;
import com.gallato.subscription.lib.impl.io.controllers.LatestTypeController;
import com.gallato.subscription.lib.impl.io.controllers.TypeController;
import com.gallato.subscription.lib.impl.io.receivers.AbstractDataReceiver;
import com.gallato.subscription.lib.impl.io.receivers.ILatestDataReceiver;
import com.gallato.util.lib.api.autolog.Logger;

public class ExtendedRouteChangesReceiver extends AbstractDataReceiver implements ILatestDataReceiver {

    private static final Logger LOGGER = Logger.getLogger(ExtendedRouteChangesReceiver.class);
    private final IEvent event;
    private final IRace race;
    private final IControlRouteChangeListener changeListener;

    public ExtendedRouteChangesReceiver(IEvent event, IRace race, IControlRouteChangeListener changeListener) {
        super();
        this.event = event;
        this.race = race;
        this.changeListener = changeListener;
    }

    @Override
    public void latestData(DataLatestBytes latestBytes, boolean requestActive) {
        // A route the event does not know is logged and otherwise ignored.
        IRoute route = this.event.getRoute(latestBytes.getIdentifier());
        if (route != null) {
            ExtendedDataRoute extendedDataRoute = new ExtendedDataRoute(latestBytes);
            // The route object from the event is changed in place, so any other holder of that
            // same object sees the new metadata and controls.
            PathRoute pathRoute = (PathRoute) route;
            pathRoute.setMetadata(extendedDataRoute.getMetadata());
            // Metadata is set on every route before the type check. Only control routes also get
            // their controls refreshed, and for them the listener is called through the
            // control-route overload.
            if (route instanceof IControlRoute) {
                ControlRoute controlRoute = (ControlRoute) route;
                controlRoute.updateControls(this.event, extendedDataRoute.getControls());
                this.changeListener.gotRouteChange((IControlRoute) controlRoute, latestBytes.getTimestamp());
            } else {
                this.changeListener.gotRouteChange(pathRoute, latestBytes.getTimestamp());
            }

        } else {
            LOGGER.error("The route " + latestBytes.getIdentifier() + " doesn't exists");
        }

    }

    public static TypeController setup(IEvent event, IRace race, IControlRouteChangeListener changeListener) {
        // The descriptor is scoped to both the event and the race, with type code 38.
        TypeDescriptor typeDescriptor = new TypeDescriptor(event.getId(), race.getId(), 38);
        ExtendedRouteChangesReceiver extendedRouteChangesReceiver = new ExtendedRouteChangesReceiver(event, race,
                changeListener);
        return new LatestTypeController(typeDescriptor, extendedRouteChangesReceiver);
    }

}

/*
 * Keeps the control routes of one event current from latest-value route data and reports each
 * change to a single listener. setup builds the receiver and wraps it in a LatestTypeController
 * keyed by the event id, the race id and type 35. Each latestData record names a route by
 * identifier: the route is looked up in the event, its controls are replaced from the decoded
 * DataRoute, and the listener is told, stamped with the record's timestamp. sendStaticInformation
 * replays every control route already in the race, stamped with the race's tracking start time.
 */
package com.gallato.subscription.lib.impl.control;

import com.gallato.dataflow.lib.api.data.DataLatestBytes;
import com.gallato.dataflow.lib.api.data.DataRoute;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.model.lib.api.event.IEvent;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.model.lib.api.route.IControlRoute;
import com.gallato.model.lib.api.route.IRoute;
import com.gallato.model.lib.impl.route.ControlRoute;
import com.gallato.subscription.lib.api.control.IControlRouteChangeListener;
import com.gallato.subscription.lib.impl.io.controllers.LatestTypeController;
import com.gallato.subscription.lib.impl.io.controllers.TypeController;
import com.gallato.subscription.lib.impl.io.receivers.AbstractDataReceiver;
import com.gallato.subscription.lib.impl.io.receivers.ILatestDataReceiver;
import com.gallato.util.lib.api.autolog.Logger;

public class RouteChangesReceiver extends AbstractDataReceiver implements ILatestDataReceiver {

    private static final Logger LOGGER = Logger.getLogger(RouteChangesReceiver.class);

    private final IEvent event;
    private final IRace race;
    private final IControlRouteChangeListener listener;

    public RouteChangesReceiver(IEvent event, IRace race, IControlRouteChangeListener listener) {
        super();
        this.event = event;
        this.race = race;
        this.listener = listener;
    }

    @Override
    public void latestData(DataLatestBytes bytesData, boolean arg) {
        // Looked up in the event, not the race; an unknown identifier is logged as an error and
        // nothing else happens.
        IRoute tmp = event.getRoute(bytesData.getIdentifier());

        if (tmp != null) {
            // A known route that is not a control route is ignored without any log entry.
            if (tmp instanceof IControlRoute) {
                DataRoute cr = new DataRoute(bytesData);
                ControlRoute controlRoute = ((ControlRoute) tmp);
                // Controls are replaced before the listener call, so the listener sees the updated
                // route.
                controlRoute.updateControls(event, cr.getControls());
                this.listener.gotRouteChange((IControlRoute) controlRoute, bytesData.getTimestamp());
            }
        } else {
            LOGGER.error("The route " + bytesData.getIdentifier() + " doesn't exists");
        }
    }

    @Override
    public void sendStaticInformation() {
        for (IRoute tmp : race.getRoutes()) {
            if (tmp instanceof IControlRoute) {
                this.listener.gotRouteChange((IControlRoute) tmp, race.getTrackingStartTime());
            }
        }
    }

    public static TypeController setup(IEvent event, IRace race, IControlRouteChangeListener listener) {
        TypeDescriptor controlTD = new TypeDescriptor(event.getId(), race.getId(), 35);
        RouteChangesReceiver receiver = new RouteChangesReceiver(event, race, listener);

        return new LatestTypeController(controlTD, receiver);
    }
}

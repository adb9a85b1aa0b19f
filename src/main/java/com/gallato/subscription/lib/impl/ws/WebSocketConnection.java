package com.gallato.subscription.lib.impl.ws;

import com.gallato.dataflow.lib.api.ProviderCreationException;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.subscription.lib.impl.IInternalStatusListener;
import com.gallato.subscription.lib.impl.Subscriptions;
import com.gallato.subscription.lib.impl.gms.GMSSubscriptionsReceiver;
import com.gallato.subscription.lib.impl.io.controllers.TypeController;

import java.net.URI;
import java.util.List;

/**
 * Connection to a websocket data source. No websocket data source is known to this library (its
 * messages are not defined anywhere), so creating one fails and the race is subscribed through
 * its live and stored URIs instead.
 */
public class WebSocketConnection {

    public WebSocketConnection(URI uri, IRace race, IInternalStatusListener internalStatusListener,
            Subscriptions subscriptions, GMSSubscriptionsReceiver gmsSubscriptions) throws ProviderCreationException {
        throw new ProviderCreationException("No websocket data source for " + uri);
    }

    /**
     * Never reached, as no connection can be created.
     */
    public void start(List<TypeController> controllers) {
        throw new IllegalStateException("No websocket connection");
    }
}

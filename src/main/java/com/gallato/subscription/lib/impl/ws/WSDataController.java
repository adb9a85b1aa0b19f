/*
 * Adapts a WebSocketConnection to the IDataController interface. TypeControllers are collected
 * while it is idle, and run hands the whole list to the connection's start. After that, add and
 * remove are refused with a logged error until stop closes the connection and clears the running
 * flag.
 */
package com.gallato.subscription.lib.impl.ws;

import com.gallato.dataflow.lib.api.ProviderCreationException;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.subscription.lib.impl.IDataController;
import com.gallato.subscription.lib.impl.IInternalStatusListener;
import com.gallato.subscription.lib.impl.Subscriptions;
import com.gallato.subscription.lib.impl.gms.GMSSubscriptionsReceiver;
import com.gallato.subscription.lib.impl.io.TCPDataController;
import com.gallato.subscription.lib.impl.io.controllers.TypeController;
import com.gallato.util.lib.api.autolog.Logger;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class WSDataController implements IDataController {

	private static final Logger LOGGER = Logger.getLogger(WSDataController.class);
	
    private WebSocketConnection connection;
    private boolean isRunning = false;
    private List<TypeController> controllers;
    private IRace race;
    
    public WSDataController(URI websocketsUri, String eventURI, IInternalStatusListener internalStatusListener, IRace race, Subscriptions subscriptions, GMSSubscriptionsReceiver gmsSubscriptions) throws ProviderCreationException {
        this.race = race;
    	connection = new WebSocketConnection(websocketsUri, race, internalStatusListener, subscriptions, gmsSubscriptions);
        controllers = new ArrayList<TypeController>();
    }

    @Override
    public void initialize() {

    }

    @Override
    public void add(TypeController controller) {
    	// Changes are accepted only before run. The same list object is handed to
    	// connection.start, so it stays unchanged while running.
    	if (this.isRunning) {
        	LOGGER.error("Impossible to add a controller if the WS client is running");
        } else {
	        controllers.add(controller);
        }
    }

    @Override
    public void remove(TypeController controller) {
        if (this.isRunning) {
        	LOGGER.error("Impossible to remove a controller if the WS client is running");
        } else {
	        controllers.remove(controller);
        }
    }

    @Override
    public boolean isRunning() {
        return isRunning;
    }
    
    @Override
    public void run() {
    	// The flag is set before start is called, so add and remove are already refused while the
    	// connection is starting.
    	this.isRunning = true;
        connection.start(controllers);
    }

    @Override
    public void stop(boolean stopAutoReconnection) {
        connection.stop();
        // The flag is cleared only after the connection has been stopped, so add and remove become
        // possible again.
        this.isRunning = false;
    }

    @Override
    public void getUtcTime(TCPDataController.TimeListener timeListener) {

    }
    
}

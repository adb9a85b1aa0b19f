package com.gallato.subscription.lib.impl;

import com.gallato.subscription.lib.impl.io.TCPDataController;
import com.gallato.subscription.lib.impl.io.controllers.TypeController;

/**
 * Connects the type controllers of a subscriber to the data sources.
 */
public interface IDataController {

	/** Prepares the connections; called once, before run */
	void initialize();

	/** Adds a controller; it is started at once if the data controller runs */
	void add(TypeController controller);

	/** Stops the controller and removes it */
	void remove(TypeController controller);

	boolean isRunning();

	/** Starts the delivery of the data to the controllers */
	void run();

	void stop(boolean stopAutoReconnection);

	/** Asks the data source for its time */
	void getUtcTime(TCPDataController.TimeListener timeListener);
}

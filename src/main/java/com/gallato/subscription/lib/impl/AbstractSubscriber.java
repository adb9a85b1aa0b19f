package com.gallato.subscription.lib.impl;

import com.gallato.dataflow.lib.api.ProviderCreationException;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.model.lib.api.event.IEvent;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.subscription.lib.api.SubscriberInitializationException;
import com.gallato.subscription.lib.api.event.IConnectionStatusListener;
import com.gallato.subscription.lib.impl.event.ConnectionStatusReceiver;
import com.gallato.subscription.lib.impl.gms.AbstractOnlineDataGMSReceiver;
import com.gallato.subscription.lib.impl.gms.GMSSubscriptionsReceiver;
import com.gallato.subscription.lib.impl.io.TCPDataController;
import com.gallato.subscription.lib.impl.io.controllers.LatestTypeController;
import com.gallato.subscription.lib.impl.io.controllers.OnlineTypeController;
import com.gallato.subscription.lib.impl.io.controllers.TypeController;
import com.gallato.subscription.lib.impl.ws.WSDataController;

import java.net.URI;

/**
 * Common part of the event and race subscribers: the subscriptions (one type controller per
 * listener and type), the general message receivers and the data controller that feeds them.
 */
public abstract class AbstractSubscriber {

	/** Types of the general messages: online messages and latest messages of the event */
	private static final int TYPE_ONLINE_MESSAGE = 50;
	private static final int TYPE_LATEST_MESSAGE = 37;

	protected final IEvent event;

	private final String userId;

	private final Subscriptions subscriptions = new Subscriptions();

	private final GMSSubscriptionsReceiver gmsSubscriptionsReceiver = new GMSSubscriptionsReceiver();

	private ConnectionStatusReceiver connectionStatusReceiver;

	protected IDataController dataController;

	public AbstractSubscriber(IEvent event, String userId) {
		this.event = event;
		this.userId = userId;
	}

	/**
	 * Creates the data controller of the live and stored URIs (either may be null).
	 * 
	 * @param subscribedObject
	 *            the event or race, handed to the connection status listeners when stopped
	 */
	protected void createNewTCPDataController(URI tcpHost, URI tcpHostStored, Object subscribedObject,
			boolean forbidPositionCaching) throws SubscriberInitializationException {
		this.connectionStatusReceiver = new ConnectionStatusReceiver(subscribedObject);
		try {
			this.dataController = new TCPDataController(tcpHost, tcpHostStored, this.userId,
					this.connectionStatusReceiver, getThreadName());
		} catch (ProviderCreationException e) {
			throw new SubscriberInitializationException(e);
		}
		this.dataController.initialize();
	}

	protected void createNewWSDataController(URI uri, IRace race) throws SubscriberInitializationException {
		this.connectionStatusReceiver = new ConnectionStatusReceiver(race);
		try {
			this.dataController = new WSDataController(uri, String.valueOf(this.event.getId()),
					this.connectionStatusReceiver, race, this.subscriptions, this.gmsSubscriptionsReceiver);
		} catch (ProviderCreationException e) {
			throw new SubscriberInitializationException(e);
		}
		this.dataController.initialize();
	}

	/**
	 * Adds the controller of the listener's data (of the race, or of the event when race is null).
	 * Only the first controller per listener and type is used.
	 */
	protected synchronized void addSubscription(IRace race, Object listener, TypeController controller) {
		boolean added = race == null ? this.subscriptions.addSubscription(listener, controller)
				: this.subscriptions.addSubscription(listener, race, controller);
		if (added) {
			this.dataController.add(controller);
		}
	}

	protected synchronized void removeSusbcription(IRace race, Object listener, int type) {
		TypeController controller = race == null ? this.subscriptions.removeSubscription(listener, type)
				: this.subscriptions.removeSubscription(listener, race, type);
		if (controller != null) {
			this.dataController.remove(controller);
		}
	}

	protected void addGMSSubscription(AbstractOnlineDataGMSReceiver receiver) {
		addGMSSubscription(null, receiver);
	}

	/**
	 * Registers a receiver of the general messages (of the race, or of the whole event when race is
	 * null). The first one starts the controllers of the general messages.
	 */
	protected synchronized void addGMSSubscription(IRace race, AbstractOnlineDataGMSReceiver receiver) {
		this.gmsSubscriptionsReceiver.addReceiver(race, receiver);
		addSubscription(null, this.gmsSubscriptionsReceiver, new OnlineTypeController(
				new TypeDescriptor(this.event.getId(), TYPE_ONLINE_MESSAGE), this.gmsSubscriptionsReceiver));
		addSubscription(null, this.gmsSubscriptionsReceiver, new LatestTypeController(
				new TypeDescriptor(this.event.getId(), TYPE_LATEST_MESSAGE), this.gmsSubscriptionsReceiver));
		TypeController controller = receiver.getTypeController();
		if (controller != null) {
			addSubscription(race, receiver.getListener(), controller);
		}
	}

	protected void removeGMSSubscription(Object listener) {
		removeGMSSubscription(null, listener);
	}

	protected synchronized void removeGMSSubscription(IRace race, Object listener) {
		for (AbstractOnlineDataGMSReceiver receiver : this.gmsSubscriptionsReceiver.removeReceivers(race, listener)) {
			TypeController controller = receiver.getTypeController();
			if (controller != null) {
				removeSusbcription(race, listener, controller.getDescriptor().getType());
			}
		}
	}

	public void subscribeConnectionStatus(IConnectionStatusListener listener) {
		this.connectionStatusReceiver.subscribe(listener);
	}

	public void unsubscribeConnectionStatus(IConnectionStatusListener listener) {
		this.connectionStatusReceiver.unsubscribe(listener);
	}

	/** Starts the delivery of the subscribed data */
	public void start() {
		this.dataController.run();
	}

	/** Stops the delivery and closes the connections */
	public void stop() {
		this.dataController.stop(true);
	}

	/** The name of the subscriber's threads */
	protected abstract String getThreadName();
}

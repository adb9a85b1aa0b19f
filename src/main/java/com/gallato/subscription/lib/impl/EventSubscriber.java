/*
 * Subscribes to a whole event through a TCP data controller built in the constructor. Competitor,
 * control and race listeners are wrapped in general-message receivers and registered with the base
 * class. Server time is polled by a single timer created on the first time subscription. stop
 * cancels that timer before the base class closes the connections.
 */
package com.gallato.subscription.lib.impl;

import com.gallato.model.lib.api.event.IEvent;
import com.gallato.subscription.lib.api.IEventSubscriber;
import com.gallato.subscription.lib.api.SubscriberInitializationException;
import com.gallato.subscription.lib.api.competitor.ICompetitorsListener;
import com.gallato.subscription.lib.api.control.IControlsListener;
import com.gallato.subscription.lib.api.event.IServerTimeListener;
import com.gallato.subscription.lib.api.race.IRacesListener;
import com.gallato.subscription.lib.impl.competitor.CompetitorsReceiver;
import com.gallato.subscription.lib.impl.control.ControlsReceiver;
import com.gallato.subscription.lib.impl.event.ServerTimeReceiver;
import com.gallato.subscription.lib.impl.race.RacesReceiver;

import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Subscriber of the data of a whole event: its competitors, controls and races, and the time of
 * the data server.
 */
public class EventSubscriber extends AbstractSubscriber implements IEventSubscriber {

	/** How often the server time is asked for */
	private static final long SERVER_TIME_PERIOD = 60 * 1000L;

	/**
	 * One receiver serves all server-time subscriptions and is the callback target of every poll.
	 */
	private final ServerTimeReceiver serverTimeReceiver = new ServerTimeReceiver();

	/**
	 * Null until the first server-time subscription and again after stop; the null check keeps a
	 * second timer from being started.
	 */
	private Timer serverTimeTimer = null;

	public EventSubscriber(IEvent event, String userId, URI tcpHost, URI tcpHostStored)
			throws SubscriberInitializationException {
		super(event, userId);
		// The event itself is handed on for the connection status listeners, and false leaves
		// position caching allowed.
		createNewTCPDataController(tcpHost, tcpHostStored, event, false);
	}

	@Override
	public void subscribeCompetitors(ICompetitorsListener listener) {
		addGMSSubscription(new CompetitorsReceiver(this.event, listener));
	}

	@Override
	public void subscribeControls(IControlsListener listener) {
		ControlsReceiver receiver = new ControlsReceiver(this.event);
		// The listener is attached before registration, so it is in place before the receiver can
		// be handed any message.
		receiver.addListener(listener);
		addGMSSubscription(receiver);
	}

	@Override
	public void subscribeRaces(IRacesListener listener) {
		addGMSSubscription(new RacesReceiver(this.event, listener));
	}

	/**
	 * The server time is asked for at once and then every minute while the subscriber runs.
	 */
	@Override
	public synchronized void subscribeServerTime(IServerTimeListener listener) {
		this.serverTimeReceiver.subscribe(listener);
		if (this.serverTimeTimer == null) {
			// The second argument true makes the timer thread a daemon, so it does not keep the
			// JVM alive; its name is the subscriber's thread name followed by "time".
			this.serverTimeTimer = new Timer(getThreadName() + "time", true);
			this.serverTimeTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Each run asks the data controller for the UTC time with the shared receiver
					// as callback, on the timer thread rather than the subscribing thread.
					EventSubscriber.this.dataController.getUtcTime(EventSubscriber.this.serverTimeReceiver);
				}
			}, 0, SERVER_TIME_PERIOD);
		}
	}

	@Override
	public synchronized void stop() {
		// Cancelling and clearing the timer first means no further poll is scheduled once the
		// connections close, and a later subscription would start a fresh timer.
		if (this.serverTimeTimer != null) {
			this.serverTimeTimer.cancel();
			this.serverTimeTimer = null;
		}
		super.stop();
	}

	@Override
	protected String getThreadName() {
		// For example, an event named X gives "Subscriber for event X - ", so the timer thread is
		// called "Subscriber for event X - time".
		return "Subscriber for event " + this.event.getName() + " - ";
	}
}

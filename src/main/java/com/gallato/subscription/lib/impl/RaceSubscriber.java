/*
 * Binds one race to the subscription stream: each subscribe method builds a receiver for its
 * listener, through a static setup or a constructor on a receiver class, and hands it to the base
 * class, and each unsubscribe method removes it again by listener and a fixed literal. The
 * race-competitor receiver is created and registered only after a TCP or WebSocket data controller
 * has been created, so one of those controller methods must run before subscribeRaceCompetitor.
 * Control point position listeners are also kept in a local list, so updateControlPointPosition
 * can push positions to them directly. start and stop register and deregister this subscriber with
 * the SubscriberFactory obtained from SubscriptionLocator.
 */
package com.gallato.subscription.lib.impl;

import com.gallato.model.lib.api.data.IPosition;
import com.gallato.model.lib.api.event.IEvent;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.model.lib.api.route.IControl;
import com.gallato.subscription.lib.api.IRaceSubscriber;
import com.gallato.subscription.lib.api.SubscriberInitializationException;
import com.gallato.subscription.lib.api.SubscriptionLocator;
import com.gallato.subscription.lib.api.competitor.ICompetitorSensorDataListener;
import com.gallato.subscription.lib.api.competitor.IPositionListener;
import com.gallato.subscription.lib.api.competitor.IPositionOffsetListener;
import com.gallato.subscription.lib.api.competitor.IPositionSnappedListener;
import com.gallato.subscription.lib.api.control.IControlPassingsListener;
import com.gallato.subscription.lib.api.control.IControlPointPositionListener;
import com.gallato.subscription.lib.api.control.IControlPointSensorDataListener;
import com.gallato.subscription.lib.api.control.IControlRouteChangeListener;
import com.gallato.subscription.lib.api.race.IRaceCompetitorListener;
import com.gallato.subscription.lib.api.race.IRaceMessageListener;
import com.gallato.subscription.lib.api.race.IRaceStartStopTimesChangeListener;
import com.gallato.subscription.lib.impl.competitor.CompetitorSensorDataReceiver;
import com.gallato.subscription.lib.impl.competitor.PositionOffsetReceiver;
import com.gallato.subscription.lib.impl.competitor.PositionReceiver;
import com.gallato.subscription.lib.impl.competitor.PositionSnappedReceiver;
import com.gallato.subscription.lib.impl.control.ControlPassingsReceiver;
import com.gallato.subscription.lib.impl.control.ControlPositionReceiver;
import com.gallato.subscription.lib.impl.control.ControlSensorDataReceiver;
import com.gallato.subscription.lib.impl.control.ExtendedRouteChangesReceiver;
import com.gallato.subscription.lib.impl.control.RouteChangesReceiver;
import com.gallato.subscription.lib.impl.race.RaceCompetitorReceiver;
import com.gallato.subscription.lib.impl.race.RaceMessageReceiver;
import com.gallato.subscription.lib.impl.race.StartStopTimesChangeReceiver;

import java.net.URI;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class RaceSubscriber extends AbstractSubscriber implements IRaceSubscriber {

	/**
	 * Stays null until initializeSubscriptions runs from one of the data-controller overrides;
	 * subscribeRaceCompetitor and unsubscribeRaceCompetitor dereference it, so calling them before
	 * that throws NullPointerException.
	 */
	private RaceCompetitorReceiver raceCompetitorReceiver;

	private IRace race;

	/**
	 * Copy-on-write, so updateControlPointPosition can iterate while listeners are added or
	 * removed; each loop sees a snapshot of the list taken when the loop began.
	 */
	private final List<IControlPointPositionListener> controlPointPositionListeners;

	public RaceSubscriber(IEvent event, IRace race, String userId) {
		super(event, userId);
		this.race = race;
		controlPointPositionListeners=new CopyOnWriteArrayList<IControlPointPositionListener>();
	}


	@Override
	protected void createNewTCPDataController(URI tcpHost, URI tcpHostStored, Object object, boolean forbidPositionCaching) throws SubscriberInitializationException {
		// The base controller is created first, and the competitor receiver is registered on it
		// afterwards; if the base call throws SubscriberInitializationException, that registration
		// is skipped.
		super.createNewTCPDataController(tcpHost, tcpHostStored, object, forbidPositionCaching);
		initializeSubscriptions();
	}

	@Override
	protected void createNewWSDataController(URI uri, IRace race) throws SubscriberInitializationException {
		super.createNewWSDataController(uri, race);
		initializeSubscriptions();
	}

	private void initializeSubscriptions() {
		this.raceCompetitorReceiver = new RaceCompetitorReceiver(event, race);
		addGMSSubscription(race, this.raceCompetitorReceiver);
	}

	@Override
	public void subscribePositions(IPositionListener positionListener) {
		// Overloads without a time window use the race's tracking start and end times, and
		// overloads without ids pass a null id array on to the receiver setup.
		subscribePositions(positionListener, race.getTrackingStartTime(), race.getTrackingEndTime(), null);
	}

	@Override
	public void subscribePositions(IPositionListener positionListener, UUID... competitorIds) {
		subscribePositions(positionListener, race.getTrackingStartTime(), race.getTrackingEndTime(), competitorIds);
	}


	@Override
	public void subscribePositions(IPositionListener positionListener, long from, long to) {
		subscribePositions(positionListener, from, to, null);
	}

	@Override
	public void subscribePositions(IPositionListener positionListener, long from, long to, UUID... competitorIds) {
		// Every position overload ends here: PositionReceiver.setup builds a receiver from the
		// event, race, id array, listener and window, and the base class stores it under this race
		// together with the listener.
		addSubscription(race, positionListener, PositionReceiver.setup(this.event,this.race, competitorIds, positionListener, from, to));
	}

	@Override
	public void unsubscribePositions(IPositionListener positionListener) {
		// Each unsubscribe method hands the base class the race, the listener and a fixed literal
		// of its own; no two unsubscribe methods in this class share a literal.
		removeSusbcription(race, positionListener, 18);
	}


	@Override
	public void subscribePositionsSnapped(IPositionSnappedListener positionListener) {
		subscribePositionsSnapped(positionListener, race.getTrackingStartTime(), race.getTrackingEndTime(), null);
	}

	@Override
	public void subscribePositionsSnapped(IPositionSnappedListener positionListener, UUID... competitorIds) {
		subscribePositionsSnapped(positionListener, race.getTrackingStartTime(), race.getTrackingEndTime(), competitorIds);
	}

	@Override
	public void subscribePositionsSnapped(IPositionSnappedListener positionListener, long from, long to) {
		subscribePositionsSnapped(positionListener,from,to,null);
	}


	@Override
	public void subscribePositionsSnapped(IPositionSnappedListener positionListener, long from, long to, UUID... competitorIds) {
		addSubscription(race, positionListener, PositionSnappedReceiver.setup(this.event,this.race, competitorIds, positionListener, from, to));
	}

	@Override
	public void unsubscribePositionsSnapped(IPositionSnappedListener positionListener) {
		removeSusbcription(race, positionListener, 19);
	}


	@Override
	public void subscribePositionsOffset(IPositionOffsetListener positionListener) {
		subscribePositionsOffset(positionListener, race.getTrackingStartTime(), race.getTrackingEndTime());
	}

	@Override
	public void subscribePositionsOffset(IPositionOffsetListener positionListener, long from, long to) {
		addSubscription(race, positionListener, PositionOffsetReceiver.setup(this.event,this.race, positionListener, from, to));
	}

	@Override
	public void unsubscribePositionsOffset(IPositionOffsetListener positionListener) {
		removeSusbcription(race, positionListener, 22);
	}

	@Override
	public void subscribeCompetitorSensorData(ICompetitorSensorDataListener sensorDataListener) {
		subscribeCompetitorSensorData(sensorDataListener, race.getTrackingStartTime(), race.getTrackingEndTime());
	}

	@Override
	public void subscribeCompetitorSensorData(ICompetitorSensorDataListener sensorDataListener, long from, long to) {
		addSubscription(race, sensorDataListener, CompetitorSensorDataReceiver.setup(this.event,this.race, sensorDataListener, from, to));
	}

	@Override
	public void unsubscribeCompetitorSensorData(ICompetitorSensorDataListener sensorDataListener) {
		removeSusbcription(race, sensorDataListener, 23);
	}

	@Override
	public void subscribeControlPositions(IControlPointPositionListener positionListener) {
		subscribeControlPositions(positionListener,race.getTrackingStartTime(),race.getTrackingEndTime());
	}


	@Override
	public void subscribeControlPositions(IControlPointPositionListener positionListener, long from, long to) {
		// Unlike the other streams, this receiver is stored with a null race rather than this
		// race. The listener is also added to the local list so updateControlPointPosition reaches
		// it, and unsubscribeControlPositions undoes both steps, again with null.
		addSubscription(null, positionListener, ControlPositionReceiver.setup(this.event,this.race, positionListener, from, to));
		// A listener subscribed twice appears twice in the list and is called twice per update;
		// List.remove in unsubscribeControlPositions drops only the first occurrence.
		controlPointPositionListeners.add(positionListener);
	}

	@Override
	public void unsubscribeControlPositions(IControlPointPositionListener positionListener) {
		removeSusbcription(null, positionListener, 20);
		controlPointPositionListeners.remove(positionListener);
	}

	@Override
	public void subscribeControlSensorData(IControlPointSensorDataListener sensorDataListener) {
		subscribeControlSensorData(sensorDataListener, race.getTrackingStartTime(), race.getTrackingEndTime());
	}

	@Override
	public void subscribeControlSensorData(IControlPointSensorDataListener sensorDataListener, long from, long to) {
		addSubscription(race, sensorDataListener, ControlSensorDataReceiver.setup(this.event, this.race, sensorDataListener, from, to));
	}

	@Override
	public void unsubscribeControlSensorData(IControlPointSensorDataListener sensorDataListener) {
		removeSusbcription(race, sensorDataListener, 24);
	}

	@Override
	public void subscribeControlPassings(IControlPassingsListener passingListener) {
		// Casting null to UUID[] passes it as the whole varargs array, not as a single null
		// element, so the setup receives a null array.
		subscribeControlPassings(passingListener, (UUID[]) null);
	}

	@Override
	public void subscribeControlPassings(IControlPassingsListener passingListener,	UUID... competitorIds) {
		addSubscription(race, passingListener, ControlPassingsReceiver.setup(this.event,this.race, competitorIds, passingListener));
	}

	@Override
	public void unsubscribeControlPassings(IControlPassingsListener passingListener) {
		removeSusbcription(race, passingListener, 34);
	}

	@Override
	public void subscribeRaceTimesChanges(IRaceStartStopTimesChangeListener raceTimesChangeListener) {
		// Race time changes are registered on the GMS path without a race argument and are removed
		// by listener alone, whereas race messages pass the race both ways.
		addGMSSubscription(new StartStopTimesChangeReceiver(this.event, this.race, raceTimesChangeListener));
	}

	@Override
	public void unsubscribeRaceTimesChanges(IRaceStartStopTimesChangeListener raceTimesChangeListener) {
		removeGMSSubscription(raceTimesChangeListener);
	}

	@Override
	public void subscribeRouteChanges(IControlRouteChangeListener controlRouteChangeListener) {
		// Two receivers, an extended one and a plain one, are registered for the same listener;
		// unsubscribeRouteChanges removes two entries using two different literals, so the two
		// methods must change together.
		addSubscription(race,controlRouteChangeListener,ExtendedRouteChangesReceiver.setup(this.event, this.race, controlRouteChangeListener));
		addSubscription(race,controlRouteChangeListener,RouteChangesReceiver.setup(this.event, this.race, controlRouteChangeListener));
	}

	@Override
	public void unsubscribeRouteChanges(IControlRouteChangeListener controlRouteChangeListener) {
		removeSusbcription(race, controlRouteChangeListener, 35);
		removeSusbcription(race, controlRouteChangeListener, 38);
	}

	@Override
	public void subscribeRaceMessages(IRaceMessageListener raceMessageListener) {
		addGMSSubscription(race, new RaceMessageReceiver(event, race, raceMessageListener));
	}

	@Override
	public void unsubscribeRaceMessages(IRaceMessageListener raceMessageListener) {
		removeGMSSubscription(race, raceMessageListener);
	}

	@Override
	protected String getThreadName() {
		// For a race named Final this yields "Subscriber for race Final - "; a null name produces
		// "Subscriber for race null - ".
		return new StringBuffer().append("Subscriber for race ").append(race.getName() + " - ").toString();
	}

	@Override
	public void subscribeRaceCompetitor(IRaceCompetitorListener raceCompetitorListener) {
		// Competitor listeners are attached to the single receiver created in
		// initializeSubscriptions rather than added as separate subscriptions.
		this.raceCompetitorReceiver.addListener(raceCompetitorListener);
	}

	@Override
	public void unsubscribeRaceCompetitor(IRaceCompetitorListener raceCompetitorListener) {
		this.raceCompetitorReceiver.removeListener(raceCompetitorListener);
	}

	public IRace getRace() {
		return race;
	}

	/**
	 * Notifies the control point position listeners of a new position of the given control
	 *
	 * @param eventId id compared against the id of the subscribed event; listeners are only notified if they match
	 * @param control control to update the position
	 * @param nodeNumber number of node for the control that has the given position
	 * @param position position of the control
	 */
	public void updateControlPointPosition(UUID eventId, IControl control, int nodeNumber, IPosition position) {
		// A null eventId never matches, and the id of any other event skips every listener; the
		// listener call takes position before nodeNumber, the reverse of this method's parameter
		// order.
		if(this.event.getId().equals(eventId)){
			for(IControlPointPositionListener positionListener:controlPointPositionListeners){
				positionListener.gotControlPointPosition(control, position, nodeNumber);
			}
		}
	}

	/**
	 * This subscriber is added to the factory before the base start runs; the locator's factory
	 * must be a SubscriberFactory, or the cast throws ClassCastException.
	 */
	@Override
	public void start() {
		((SubscriberFactory)SubscriptionLocator.getSusbcriberFactory()).start(this);
		super.start();
	}

	@Override
	public void stop() {
		// Deregistering after the base stop means the factory's list holds this subscriber for as
		// long as the base class is running.
		super.stop();
		((SubscriberFactory)SubscriptionLocator.getSusbcriberFactory()).stop(this);
	}


}

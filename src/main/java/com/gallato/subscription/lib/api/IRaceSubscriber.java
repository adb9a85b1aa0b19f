/*
 * Declares how listeners attach to and detach from one race's data streams: competitor positions
 * (raw, snapped and as offsets along the route), sensor data, control point positions and
 * passings, race times, route changes, messages, race competitors and connection status. Most
 * streams have overloads that narrow delivery to chosen competitors, to a from/to window, or to
 * both. Every subscribe has a matching unsubscribe that takes only the listener.
 */
package com.gallato.subscription.lib.api;

import com.gallato.subscription.lib.api.competitor.ICompetitorSensorDataListener;
import com.gallato.subscription.lib.api.competitor.IPositionListener;
import com.gallato.subscription.lib.api.competitor.IPositionOffsetListener;
import com.gallato.subscription.lib.api.competitor.IPositionSnappedListener;
import com.gallato.subscription.lib.api.control.IControlPassingsListener;
import com.gallato.subscription.lib.api.control.IControlPointPositionListener;
import com.gallato.subscription.lib.api.control.IControlPointSensorDataListener;
import com.gallato.subscription.lib.api.control.IControlRouteChangeListener;
import com.gallato.subscription.lib.api.event.IConnectionStatusListener;
import com.gallato.subscription.lib.api.race.IRaceCompetitorListener;
import com.gallato.subscription.lib.api.race.IRaceMessageListener;
import com.gallato.subscription.lib.api.race.IRaceStartStopTimesChangeListener;

import java.util.UUID;

/**
 * Subscriber of the data of one race. Without a time window, the race's tracking window is used.
 */
public interface IRaceSubscriber {

	/** Starts the delivery of the subscribed data */
	void start();

	/** Stops the delivery and closes the connections */
	void stop();

	/**
	 * Reports the progress of live and stored data and the end of delivery, not race data itself.
	 */
	void subscribeConnectionStatus(IConnectionStatusListener listener);

	void unsubscribeConnectionStatus(IConnectionStatusListener listener);

	void subscribePositions(IPositionListener positionListener);

	/**
	 * Only the listed competitors' positions reach the listener.
	 */
	void subscribePositions(IPositionListener positionListener, UUID... competitorIds);

	void subscribePositions(IPositionListener positionListener, long from, long to);

	/**
	 * Combines both filters: the from/to window and the competitor list.
	 */
	void subscribePositions(IPositionListener positionListener, long from, long to, UUID... competitorIds);

	/**
	 * Takes no filter, so the listener alone names the subscription to drop.
	 */
	void unsubscribePositions(IPositionListener positionListener);

	void subscribePositionsSnapped(IPositionSnappedListener positionListener);

	void subscribePositionsSnapped(IPositionSnappedListener positionListener, UUID... competitorIds);

	void subscribePositionsSnapped(IPositionSnappedListener positionListener, long from, long to);

	void subscribePositionsSnapped(IPositionSnappedListener positionListener, long from, long to,
			UUID... competitorIds);

	void unsubscribePositionsSnapped(IPositionSnappedListener positionListener);

	/**
	 * Offsets can be narrowed by a time window but not by competitor, unlike raw and snapped
	 * positions.
	 */
	void subscribePositionsOffset(IPositionOffsetListener positionListener);

	void subscribePositionsOffset(IPositionOffsetListener positionListener, long from, long to);

	void unsubscribePositionsOffset(IPositionOffsetListener positionListener);

	/**
	 * Competitor sensor data, control positions and control sensor data can each be narrowed only
	 * by a time window.
	 */
	void subscribeCompetitorSensorData(ICompetitorSensorDataListener sensorDataListener);

	void subscribeCompetitorSensorData(ICompetitorSensorDataListener sensorDataListener, long from, long to);

	void unsubscribeCompetitorSensorData(ICompetitorSensorDataListener sensorDataListener);

	/**
	 * Positions are reported per control point, so a control with two points reports under two
	 * indices.
	 */
	void subscribeControlPositions(IControlPointPositionListener positionListener);

	void subscribeControlPositions(IControlPointPositionListener positionListener, long from, long to);

	void unsubscribeControlPositions(IControlPointPositionListener positionListener);

	void subscribeControlSensorData(IControlPointSensorDataListener sensorDataListener);

	void subscribeControlSensorData(IControlPointSensorDataListener sensorDataListener, long from, long to);

	void unsubscribeControlSensorData(IControlPointSensorDataListener sensorDataListener);

	/**
	 * Passings can be narrowed to competitors but have no time window overload.
	 */
	void subscribeControlPassings(IControlPassingsListener passingListener);

	void subscribeControlPassings(IControlPassingsListener passingListener, UUID... competitorIds);

	void unsubscribeControlPassings(IControlPassingsListener passingListener);

	/**
	 * This stream and the three after it have no filters, just one subscribe and one unsubscribe
	 * each.
	 */
	void subscribeRaceTimesChanges(IRaceStartStopTimesChangeListener raceTimesChangeListener);

	void unsubscribeRaceTimesChanges(IRaceStartStopTimesChangeListener raceTimesChangeListener);

	/**
	 * The listener's two overloads receive control-route changes and path-route changes.
	 */
	void subscribeRouteChanges(IControlRouteChangeListener controlRouteChangeListener);

	void unsubscribeRouteChanges(IControlRouteChangeListener controlRouteChangeListener);

	void subscribeRaceMessages(IRaceMessageListener raceMessageListener);

	void unsubscribeRaceMessages(IRaceMessageListener raceMessageListener);

	void subscribeRaceCompetitor(IRaceCompetitorListener raceCompetitorListener);

	void unsubscribeRaceCompetitor(IRaceCompetitorListener raceCompetitorListener);
}

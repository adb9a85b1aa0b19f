package com.gallato.calculation.lib.impl.subscription;

import com.gallato.calculation.lib.impl.data.CompetitorMap;
import com.gallato.calculation.lib.impl.data.EventData;
import com.gallato.model.lib.api.data.IPositionSnapped;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.model.lib.api.event.IRaceCompetitor;
import com.gallato.subscription.lib.api.IRaceSubscriber;
import com.gallato.subscription.lib.api.SubscriberInitializationException;
import com.gallato.subscription.lib.api.SubscriptionLocator;
import com.gallato.subscription.lib.api.competitor.IPositionSnappedListener;
import com.gallato.timer.lib.api.ITimer;

import java.util.UUID;

/**
 * Subscribes to a gallaTo event and passes the data to an {@link GPSDataHandler}.
 */
public class RouteDataSubscriber extends AbstractDataSubscriber {

	/**
	 * The listener that receives snapped GPS positions.
	 */
	private final IPositionSnappedListener receiveSnappedPositions = new IPositionSnappedListener() {

		@Override
		public void gotPositionSnapped(IRaceCompetitor raceCompetitor, IPositionSnapped position) {
			// Positions that arrive while eventSubscriber is null are dropped, not buffered, so
			// nothing reaches gpsDataHandler before that field is set.
			if(eventSubscriber == null) {
				return;
			}

			// Unlike the raw subscriber, this passes the snapped position's own offset, so the
			// handler gets route-relative progress along with the position.
			gpsDataHandler.newCompetitorPos(raceCompetitor.getCompetitor().getId(),
					position.getTimestamp(), position, position.getOffset());
		}
	};

	public RouteDataSubscriber(EventData eventData, CompetitorMap competitorMap, ITimer timer) {
		super(eventData, competitorMap, timer);
	}

	/**
	 * Subscribe at the event
	 * 
	 * @param selectedRace
	 *            the race that is used
	 * @param startTime
	 *            earliest time to start
	 * @param endTime
	 *            time for end
	 * @param boats
	 *            boats to subscribe
	 * @return the race subscriber
	 * @throws SubscriberInitializationException
	 */
	@Override
	protected IRaceSubscriber subscribe(IRace selectedRace, long startTime, long endTime,
			UUID... boats) throws SubscriberInitializationException {
		// A new race subscriber is created on every call, and only snapped positions are attached
		// to it here.
		IRaceSubscriber subscriber = SubscriptionLocator.getSusbcriberFactory().createRaceSubscriber(selectedRace);

		// The time window and boat filter go to the subscription unchanged, so an empty boats
		// array means whatever the subscription library does with no boat filter.
		subscriber.subscribePositionsSnapped(receiveSnappedPositions, startTime, endTime, boats);
		return subscriber;
	}
}

package com.gallato.calculation.lib.impl.subscription;

import com.gallato.calculation.lib.impl.data.CompetitorMap;
import com.gallato.calculation.lib.impl.data.EventData;
import com.gallato.model.lib.api.data.IPosition;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.model.lib.api.event.IRaceCompetitor;
import com.gallato.subscription.lib.api.IRaceSubscriber;
import com.gallato.subscription.lib.api.SubscriberInitializationException;
import com.gallato.subscription.lib.api.SubscriptionLocator;
import com.gallato.subscription.lib.api.competitor.IPositionListener;
import com.gallato.timer.lib.api.ITimer;

import java.util.UUID;

/**
 * Subscribes to an gallaTo event and passes the data to an {@link GPSDataHandler}.
 */
public class SailingDataSubscriber extends AbstractDataSubscriber {

	/**
	 * The listener that receives raw GPS positions.
	 */
	private final IPositionListener receiveRaw = new IPositionListener() {

		@Override
		public void gotPosition(IRaceCompetitor raceCompetitor, IPosition position) {
			// Positions received before eventSubscriber is set are discarded, not queued.
			if(eventSubscriber == null) {
				return;
			}
			
			// Raw positions carry no route offset, so 0.0 is always passed. Handlers cannot tell
			// these apart from a real zero offset.
			gpsDataHandler.newCompetitorPos(raceCompetitor.getCompetitor().getId(),
					position.getTimestamp(), position, 0.0);
		}
	};

	public SailingDataSubscriber(EventData eventData, CompetitorMap competitorMap, ITimer timer) {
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
		// A fresh race subscriber is created each time, with only the raw position listener
		// attached.
		IRaceSubscriber subscriber = SubscriptionLocator.getSusbcriberFactory().createRaceSubscriber(selectedRace);
		
		// startTime, endTime and boats are forwarded as given.
		subscriber.subscribePositions(receiveRaw, startTime, endTime, boats);
		
		return subscriber;
	}

}

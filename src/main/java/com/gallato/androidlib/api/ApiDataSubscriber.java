/*
 * Connects the app-wide race subscriber to a TracMapActivity. subscribe registers this object for
 * connection status and three inner listeners for routes, start/stop times and competitors, and
 * unsubscribeAll removes the same four and drops the activity reference. A route change looks up
 * each control in App.getEventData(), passes the list to the activity, retries a route refresh on
 * every buoy, then rebuilds the progress bar layout. Stored-data events become loading, progress
 * and loaded calls on the activity, and live events toggle a connection flag.
 */
package com.gallato.androidlib.api;

import android.util.Log;

import com.gallato.androidlib.App;
import com.gallato.androidlib.map.TracMapActivity;
import com.gallato.androidlib.map.drawables.Buoy;
import com.gallato.androidlib.map.drawables.Mark;
import com.gallato.calculation.lib.api.data.IEventData;
import com.gallato.calculation.lib.api.data.IMovingControl;
import com.gallato.model.lib.api.data.IStartStopData;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.model.lib.api.event.IRaceCompetitor;
import com.gallato.model.lib.api.route.IControl;
import com.gallato.model.lib.api.route.IControlRoute;
import com.gallato.model.lib.api.route.IPathRoute;
import com.gallato.subscription.lib.api.IRaceSubscriber;
import com.gallato.subscription.lib.api.control.IControlRouteChangeListener;
import com.gallato.subscription.lib.api.event.IConnectionStatusListener;
import com.gallato.subscription.lib.api.event.ILiveDataEvent;
import com.gallato.subscription.lib.api.event.IStoredDataEvent;
import com.gallato.subscription.lib.api.race.IRaceCompetitorListener;
import com.gallato.subscription.lib.api.race.IRaceStartStopTimesChangeListener;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Provide data subscription using internal race subscriber
 * and push the data using the callback to the client
 */
class ApiDataSubscriber implements IConnectionStatusListener
{
	private final String CLASS_NAME = ApiDataSubscriber.class.getSimpleName();

	// Progress update for the progress bar
	private Runnable progressUpdateRunnable = null;

	// Client callback listener
	private TracMapActivity activity;

	// Live connection refused
	private boolean liveConnectionRefused = false;

	private static final String UNEXPECTED_EXCEPTION = "Unexpected exception";

	// Receive start stop call-backs from data subscriber
	private IRaceStartStopTimesChangeListener receiveStartStop = new IRaceStartStopTimesChangeListener()
	{

		// Both start/stop callbacks are registered by subscribe but ignore their arguments.
		@Override
		public void gotRaceStartStopTime(IRace race, IStartStopData data)
		{
		}

		@Override
		public void gotTrackingStartStopTime(IRace race, IStartStopData data)
		{
		}

	};

	// Receive race route call-backs from data subscriber
	private IControlRouteChangeListener receiveRoute = new IControlRouteChangeListener()
	{

		@Override
		public void gotRouteChange(IControlRoute route, long timestamp)
		{
			Log.i(CLASS_NAME, "receiveRoute()");

			// Without app-wide event data the route change is dropped before the activity is
			// touched.
			IEventData eventData = App.getEventData();
			if (eventData == null)
				return;

			// Each control id is looked up in route order and the result is added as returned, so
			// this list keeps the route's order and length.
			List<IMovingControl> controlList = new ArrayList<>();

			for (IControl c : route.getControls()) {
				IMovingControl control = eventData.getControl(c.getId());
				controlList.add(control);
			}

			// Notify the gate
			if (activity != null) {
				// The control points are handed over before the marks are refreshed, so setRoute
				// runs against the newly initialised controls.
				activity.initializeControlPoints(controlList);

				// At most five attempts: an exception from reading the marks or from any setRoute
				// call is logged at debug level and the whole pass is repeated; after five
				// failures the method moves on without rethrowing.
				for (int retryCount = 0; retryCount < 5; retryCount++) {
					try {
						// A fresh copy of the activity's marks is taken on each attempt, and the
						// loop walks that copy.
						List<Mark> marks = new ArrayList<>(activity.getMarks());
						Log.d(CLASS_NAME, String.format("Marks: %1$d", marks.size()));

						for (Mark mark: marks) {
							if (mark instanceof Buoy) {
								((Buoy) mark).setRoute();
							}
						}
						// The first attempt that finishes without an exception ends the retries.
						break;
					} catch (Exception e) {
						// Log the problem and try again
						Log.d(CLASS_NAME, UNEXPECTED_EXCEPTION, e);
					}
				}

				// Initialize the progress bar period start legs
				activity.doInitializeProgressBarLayout();
			}
		}

		@Override
		public void gotRouteChange(IPathRoute route, long timestamp)
		{
			// Nothing to do in case of path route
		}

	};

	/**
	 * Additions and deletions are forwarded to the activity; updates and offset removals are
	 * ignored.
	 */
	private IRaceCompetitorListener receiveRaceCompetitor = new IRaceCompetitorListener() {

		@Override
		public void addRaceCompetitor(IRaceCompetitor racecompetitor)
		{
			activity.addCompetitor(racecompetitor);
		}

		@Override
		public void updateRaceCompetitor(IRaceCompetitor racecompetitor)
		{
		}

		@Override
		public void deleteRaceCompetitor(UUID competitorId)
		{
			activity.deleteCompetitor(competitorId);
		}

		@Override
		public void removeOffsetPositions(UUID competitorId, int currentOffset)
		{
		}
	};

	/**
	 * eventData is only checked for null and is not kept; subscribe, unsubscribeAll and the route
	 * callback all read App.getEventData() instead.
	 */
	ApiDataSubscriber(IEventData eventData, TracMapActivity activity)
	{
		if (eventData == null || activity == null) {
			throw new InvalidParameterException("A parameter is null");
		}

		this.activity = activity;
	}

	/**
	 * Must run after construction for any callback to arrive; the subscriber is taken from
	 * App.getEventData(), which must be set at this point.
	 */
	void subscribe()
	{
		IRaceSubscriber raceSubscriber = App.getEventData().getDataSubscriber().getRaceSubscriber();
		raceSubscriber.subscribeConnectionStatus(this);
		raceSubscriber.subscribeRouteChanges(receiveRoute);
		raceSubscriber.subscribeRaceTimesChanges(receiveStartStop);
		raceSubscriber.subscribeRaceCompetitor(receiveRaceCompetitor);
	}

	/**
	 * Removes exactly the four listeners that subscribe added, and then clears the activity so it
	 * is no longer referenced from here.
	 */
	void unsubscribeAll()
	{
		IRaceSubscriber raceSubscriber = App.getEventData().getDataSubscriber().getRaceSubscriber();
		raceSubscriber.unsubscribeConnectionStatus(this);
		raceSubscriber.unsubscribeRouteChanges(receiveRoute);
		raceSubscriber.unsubscribeRaceTimesChanges(receiveStartStop);
		raceSubscriber.unsubscribeRaceCompetitor(receiveRaceCompetitor);

		activity = null;
	}

	/**
	 * The stop notification carries no action here.
	 */
	@Override
	public void stopped(Object cause)
	{
	}

	@Override
	public void gotStoredDataEvent(IStoredDataEvent storedDataEvent)
	{
		// A null event is ignored rather than reaching the switch.
		if (storedDataEvent == null) {
			return;
		}
		switch (storedDataEvent.getType()) {
			case Begin:
				activity.storedDataLoading();
				break;

			case Progress:
				// The progress value is scaled by 100 and truncated, e.g. 0.456 becomes 45 and
				// 0.999 becomes 99.
				final int progressUpdate = (int) (storedDataEvent .getProgress() * 100);
				activity.storedDataProgress(progressUpdate);
				break;

			case End:
				activity.storedDataLoaded();
				break;

			default:
				break;
		}
	}

	@Override
	public void gotLiveDataEvent(ILiveDataEvent liveDataEvent)
	{
		// Any exception, including a null event failing on getStatusType, is logged as an error
		// and not passed back to the subscriber.
		try {
			switch (liveDataEvent.getStatusType()) {
				case Connected:
					if (liveConnectionRefused) {

						liveConnectionRefused = false; // Connection is back
					}
					break;

				case Disconnected:
					// The flag stays set until a later Connected event clears it.
					liveConnectionRefused = true;
					Log.w(CLASS_NAME, "gotLiveDataEvent() - disconnected");
					break;

				default:
					break;
			}
		} catch (Exception e) {
			Log.e(CLASS_NAME, "There was an error in gotLiveDataEvent()", e);
		}
	}

}

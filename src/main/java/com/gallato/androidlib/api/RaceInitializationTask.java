package com.gallato.androidlib.api;

import android.util.Log;

import com.gallato.androidlib.App;
import com.gallato.androidlib.ApplicationSettings;
import com.gallato.androidlib.map.TracMapActivity;
import com.gallato.androidlib.utils.ThrowableAsyncTask;
import com.gallato.calculation.lib.api.CalculationLocator;
import com.gallato.calculation.lib.api.SportType;
import com.gallato.calculation.lib.api.data.IEventData;
import com.gallato.calculation.lib.api.subscription.IDataLoadingProgress;
import com.gallato.model.lib.api.event.EventType;
import com.gallato.timer.lib.api.TimerLocator;
import com.gallato.util.lib.api.UtilLocator;
import com.gallato.util.lib.api.programparameters.IParameterSet;

import java.security.InvalidParameterException;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Loads a race for the map screen in the background: the race params give the event data (with
 * an ApiTimer as its timer), the map draws it, and the data subscriptions start. The result goes
 * to the success listener, or what went wrong to the failure listener. unsubscribeApiComponents
 * undoes the subscriptions and stops the timer.
 */
public class RaceInitializationTask extends ThrowableAsyncTask<URL, Void, IEventData>
{
	private static final String CLASS_NAME = RaceInitializationTask.class.getSimpleName();
	private static final long LOADING_TIMEOUT_SECONDS = 60;
	private static final int RESULTS_WAIT_INTERVALS = 5;

	private final TracMapActivity activity;
	// Class filter: only these classes' competitors are subscribed; null means all.
	private final UUID[] competitorClassIds;
	private IEventData eventData;
	private ApiDataSubscriber apiDataSubscriber;
	private boolean unsubscribed = false;
	private final CountDownLatch stored = new CountDownLatch(1);

	/**
	 * Tells when the stored data has loaded; the screen shows the progress through the
	 * ApiDataSubscriber.
	 */
	private final IDataLoadingProgress loadingProgress = new IDataLoadingProgress()
	{
		@Override
		public void loadingStarted()
		{
			Log.i(CLASS_NAME, "Loading the stored race data");
		}

		@Override
		public void setProgress(float progress)
		{
			Log.d(CLASS_NAME, "Stored race data loaded: " + progress);
		}

		@Override
		public void loadingFinished()
		{
			stored.countDown();
		}
	};

	public RaceInitializationTask(TracMapActivity activity)
	{
		this(activity, null);
	}

	public RaceInitializationTask(TracMapActivity activity, UUID[] competitorClassIds)
	{
		this.activity = activity;
		this.competitorClassIds = competitorClassIds;
	}

	@Override
	protected IEventData doInBackgroundThrowable(URL... urls) throws Exception
	{
		if (urls.length == 0 || urls[0] == null) {
			throw new InvalidParameterException("No race params URL");
		}
		Log.i(CLASS_NAME, "Loading race params " + urls[0]);

		// The event data's timer must be an ApiTimer, and images are known by their URL.
		TimerLocator.registerTimerFactory(new ApiTimerFactory());
		UtilLocator.registerImageLoader(new AndroidImageLoader());

		// The race's classes are kept apart (multi-class), as the leaderboard sections and the
		// class filter need them.
		IParameterSet params = UtilLocator.createParamerSet(urls[0].toURI());
		SportType sportType = EventType.getEventTypeByUUID(params.getParameter("EventType", "")) == EventType.ROUTE_SPORT ? SportType.ROUTE_SPORT : SportType.SAILING;
		IEventData data = CalculationLocator.getEventDataFactory().createEventData(params, sportType, false, true, false);
		synchronized (this) {
			if (isCancelled()) {
				return null;
			}
			App.setEventData(data);
			eventData = data;
		}

		// The map data is built on the UI thread, where the map was handed over before this runs.
		FutureTask<Void> mapData = new FutureTask<>(() -> {
			if (!isCancelled()) {
				activity.initializeRaceMapData();
			}
			return null;
		});
		activity.runOnUiThread(mapData);
		try {
			mapData.get();
		} catch (ExecutionException e) {
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}

		synchronized (this) {
			if (isCancelled()) {
				return null;
			}
			data.initialize(loadingProgress, true, competitorClassIds);
			apiDataSubscriber = new ApiDataSubscriber(data, activity);
			apiDataSubscriber.subscribe();
			data.start();
		}
		// The screen builds its leaderboard from the result lists: the timer refreshes them, at
		// most every API_TIMER_RESULTS_REFRESH_INTERVAL_MS, from the data loaded.
		stored.await(LOADING_TIMEOUT_SECONDS, TimeUnit.SECONDS);
		for (int i = 0; i < RESULTS_WAIT_INTERVALS && ApiHelper.getSortedCompetitors().size() < data.getCompetitorList().size(); i++) {
			Thread.sleep(ApplicationSettings.API_TIMER_RESULTS_REFRESH_INTERVAL_MS);
		}

		activity.reportToPiwik(data);
		activity.setUpToolbar();
		return data;
	}

	/**
	 * Undoes what the task started: the screen's subscriptions, the data subscriptions and the
	 * timer. Nothing is started after it.
	 */
	public synchronized void unsubscribeApiComponents()
	{
		if (unsubscribed) {
			return;
		}
		unsubscribed = true;
		cancel(true);
		if (eventData == null) {
			return;
		}
		try {
			if (apiDataSubscriber != null) {
				apiDataSubscriber.unsubscribeAll();
				eventData.stop();
			}
		} catch (Exception e) {
			Log.w(CLASS_NAME, "Unable to unsubscribe the race data", e);
		}
		if (eventData.getTimer() instanceof ApiTimer) {
			((ApiTimer) eventData.getTimer()).clearListenersAndStop();
		}
	}
}

/*
 * Connects one race to its live and stored data feeds and copies what arrives into the shared
 * EventData, DefaultRaceData and timer. initialize must run first: it may swap in a server chosen
 * at random from the race's "dataservers" parameter, works out the tracking window, creates the
 * event subscriber, asks the subclass for the race subscriber through subscribe, and registers the
 * listeners built in the constructor. start and stop then run and tear down both subscribers.
 * Connection and loading events record when errors begin, and a "subscriber_error" status goes to
 * observers once an error has lasted past ERROR_DIALOG_TIMEOUT.
 */
package com.gallato.calculation.lib.impl.subscription;

import com.gallato.calculation.lib.api.data.IGPSDataHandler;
import com.gallato.calculation.lib.api.data.IMovingCompetitor;
import com.gallato.calculation.lib.api.subscription.IDataLoadingProgress;
import com.gallato.calculation.lib.api.subscription.IDataSubscriber;
import com.gallato.calculation.lib.api.subscription.IDataSubscriberStatus;
import com.gallato.calculation.lib.impl.data.CompetitorMap;
import com.gallato.calculation.lib.impl.data.DataRegister;
import com.gallato.calculation.lib.impl.data.DefaultRaceData;
import com.gallato.calculation.lib.impl.data.EventData;
import com.gallato.common.lib.api.observer.ObservableHelper;
import com.gallato.common.lib.api.observer.Observer;
import com.gallato.model.lib.api.ModelLocator;
import com.gallato.model.lib.api.attachment.IAttachmentKey;
import com.gallato.model.lib.api.data.IControlPassings;
import com.gallato.model.lib.api.data.IPosition;
import com.gallato.model.lib.api.data.IStartStopData;
import com.gallato.model.lib.api.event.DataSource;
import com.gallato.model.lib.api.event.ICompetitor;
import com.gallato.model.lib.api.event.IEvent;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.model.lib.api.event.IRaceCompetitor;
import com.gallato.model.lib.api.route.IControl;
import com.gallato.model.lib.api.route.IControlRoute;
import com.gallato.model.lib.api.route.IPathRoute;
import com.gallato.model.lib.api.route.IRoute;
import com.gallato.model.lib.api.sensor.ISensorData;
import com.gallato.subscription.lib.api.IEventSubscriber;
import com.gallato.subscription.lib.api.IRaceSubscriber;
import com.gallato.subscription.lib.api.ISubscriberFactory;
import com.gallato.subscription.lib.api.SubscriberInitializationException;
import com.gallato.subscription.lib.api.SubscriptionLocator;
import com.gallato.subscription.lib.api.competitor.ICompetitorSensorDataListener;
import com.gallato.subscription.lib.api.competitor.ICompetitorsListener;
import com.gallato.subscription.lib.api.control.IControlPassingsListener;
import com.gallato.subscription.lib.api.control.IControlPointPositionListener;
import com.gallato.subscription.lib.api.control.IControlRouteChangeListener;
import com.gallato.subscription.lib.api.control.IControlsListener;
import com.gallato.subscription.lib.api.event.IConnectionStatusListener;
import com.gallato.subscription.lib.api.event.ILiveDataEvent;
import com.gallato.subscription.lib.api.event.IServerTimeListener;
import com.gallato.subscription.lib.api.event.IStoredDataEvent;
import com.gallato.subscription.lib.api.race.IRaceCompetitorListener;
import com.gallato.subscription.lib.api.race.IRaceStartStopTimesChangeListener;
import com.gallato.subscription.lib.api.race.IRacesListener;
import com.gallato.subscription.lib.api.route.IRoutesListener;
import com.gallato.timer.lib.api.ITimer;
import com.gallato.util.lib.api.Duration;
import com.gallato.util.lib.api.TimeUtils;
import com.gallato.util.lib.api.autolog.Logger;

import java.net.URI;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses supply only subscribe, which creates the race subscriber for a given tracking window;
 * listener wiring, server choice and error reporting all stay here.
 */
public abstract class AbstractDataSubscriber implements IConnectionStatusListener, IServerTimeListener,
		IDataSubscriber {
	private static final Logger LOGGER;
	/**
	 * How long an error must have lasted, counted from its first report, before checkConnection
	 * tells observers.
	 */
	private static final Duration ERROR_DIALOG_TIMEOUT;
	/**
	 * May be null; each use below checks for null first.
	 */
	private IDataLoadingProgress dataLoadingProgress;
	/**
	 * Null until initialize takes the subscribing branch, and again after stop; the passings and
	 * control-point listeners return early while it is null, so callbacks after stop are dropped.
	 */
	protected IEventSubscriber eventSubscriber;
	/**
	 * Set in initialize from eventData; the listeners that call it expect initialize to have run
	 * first.
	 */
	protected DefaultRaceData raceData;
	protected IRaceSubscriber raceSubscriber;
	/**
	 * Set in initialize from whether a live URI remains after server substitution; calcStatusCode
	 * reports 0 for a feed that is not used.
	 */
	private boolean usesLiveData;
	private boolean usesStoredData;
	/**
	 * -1 means no error is pending, a positive value is the UTC time of the first error in the
	 * current run, and 0 means that run has already been reported.
	 */
	private long liveErrorTime;
	private long storedErrorTime;
	/**
	 * Set on the first connect or begin event and never cleared; a later error is then reported as
	 * 3 rather than 2.
	 */
	private boolean hasHadLiveDataConnection;
	private boolean hasHadStoredDataConnection;
	/**
	 * TCP port of the chosen URI, or -1 when there is no URI or its scheme is not tcp.
	 */
	private int liveDataPort;
	private int storedDataPort;
	/**
	 * These three listeners are registered only with the race subscriber in initialize and are not
	 * exposed to subclasses.
	 */
	private final IControlPassingsListener receivePassings;
	private final IControlRouteChangeListener receiveRoute;
	private final IControlPointPositionListener receiveControlPoint;
	protected IRaceCompetitorListener raceCompetitorListener;
	protected ICompetitorsListener competitorsListener;
	protected IRoutesListener routesListener;
	protected IRacesListener racesListener;
	protected IControlsListener controlsListener;
	protected IRaceStartStopTimesChangeListener receiveStartStop;
	protected EventData eventData;
	protected IGPSDataHandler gpsDataHandler;
	private final ITimer timer;
	/**
	 * Sends "subscriber_error" events to observers added through addObserver.
	 */
	private final ObservableHelper observableHelper;

	public AbstractDataSubscriber(final EventData ed, final CompetitorMap competitors, final ITimer timer) {
		super();
		this.liveErrorTime = -1L;
		this.storedErrorTime = -1L;
		this.hasHadLiveDataConnection = false;
		this.hasHadStoredDataConnection = false;
		this.liveDataPort = -1;
		this.storedDataPort = -1;
		this.receivePassings = new IControlPassingsListener() {
			@Override
			public void gotControlPassings(final IRaceCompetitor raceCompetitor, final IControlPassings passings) {
				if (AbstractDataSubscriber.this.eventSubscriber == null) {
					return;
				}
				AbstractDataSubscriber.this.raceData.processControlsPassed(raceCompetitor, passings);
			}
		};
		// Path route changes are ignored; only control route changes reach raceData, with their
		// operation time.
		this.receiveRoute = new IControlRouteChangeListener() {
			@Override
			public void gotRouteChange(final IPathRoute newPathRoute, final long operationTime) {
			}

			@Override
			public void gotRouteChange(final IControlRoute newControlRoute, final long operationTime) {
				AbstractDataSubscriber.this.raceData.processRoute(newControlRoute, operationTime);
			}
		};
		this.receiveControlPoint = new IControlPointPositionListener() {
			@Override
			public void gotControlPointPosition(final IControl control, final IPosition position, final int index) {
				if (AbstractDataSubscriber.this.eventSubscriber == null) {
					return;
				}
				// Rejects a point index beyond the control's point list instead of passing it on
				// to raceData.
				if (index >= control.getControlPoints().size()) {
					AbstractDataSubscriber.LOGGER.error("Invalid control with index " + index + " for the control "
							+ control.getId());
					return;
				}
				// A static point stamped with a future event start also gets a copy at timestamp 1000
				if (control.getControlPoints().get(index).isStatic()
						&& position.getTimestamp() == AbstractDataSubscriber.this.eventData.getEvent()
								.getEventStartTime()
						&& AbstractDataSubscriber.this.eventData.getEvent().getEventStartTime() > TimeUtils
								.getUTCDate().getTime()) {
					// Example: the event starts tomorrow and a static point arrives stamped with
					// that start time; a copy stamped 1000 is processed first, then the original
					// below, so raceData holds the point at both times.
					final IPosition newPosition = ModelLocator.getPositionFactory().createPosition(
							position.getLongitude(), position.getLatitude(), position.getHeight(), position.getSpeed(),
							position.getDirection(), position.getM(), 1000L);
					AbstractDataSubscriber.this.raceData.processControlPointPosition(control, newPosition, index);
				}
				// The original position is always processed, whether or not the copy was made.
				AbstractDataSubscriber.this.raceData.processControlPointPosition(control, position, index);
			}
		};
		this.raceCompetitorListener = new IRaceCompetitorListener() {
			@Override
			public void updateRaceCompetitor(final IRaceCompetitor raceCompetitor) {
				AbstractDataSubscriber.LOGGER.debug("RaceCompetitor updated!");
			}

			@Override
			public void deleteRaceCompetitor(final UUID id) {
				AbstractDataSubscriber.this.raceData.deleteRaceCompetitor(id);
				AbstractDataSubscriber.LOGGER.debug("RaceCompetitor removed");
			}

			@Override
			public void addRaceCompetitor(final IRaceCompetitor raceCompetitor) {
				// The competitor is added to eventData before its race entry is added to raceData.
				AbstractDataSubscriber.this.eventData.addCompetitor(raceCompetitor.getCompetitor());
				AbstractDataSubscriber.this.raceData.addRaceCompetitor(raceCompetitor);
				AbstractDataSubscriber.LOGGER.debug("RaceCompetitor added");
			}

			// Scans the competitor list in order and truncates the GPS data of the first
			// competitor with this id after the offset; an unknown id changes nothing.
			@Override
			public void removeOffsetPositions(final UUID competitorId, final int offset) {
				for (final IMovingCompetitor curCompetitor : AbstractDataSubscriber.this.eventData
						.getCompetitorList()) {
					if (competitorId.equals(curCompetitor.getId())) {
						curCompetitor.getGPSDataSet().removeAfter(offset);
						return;
					}
				}
			}
		};
		this.competitorsListener = new ICompetitorsListener() {
			@Override
			public void updateCompetitor(final ICompetitor competitor) {
				AbstractDataSubscriber.this.eventData.updateCompetitor(competitor);
				AbstractDataSubscriber.LOGGER.debug("Competitor updated");
			}

			@Override
			public void deleteCompetitor(final UUID id) {
				AbstractDataSubscriber.this.eventData.deleteCompetitor(id);
				AbstractDataSubscriber.LOGGER.debug("Competitor removed");
			}

			@Override
			public void addCompetitor(final ICompetitor competitor) {
				AbstractDataSubscriber.this.eventData.addCompetitor(competitor);
				AbstractDataSubscriber.LOGGER.debug("Competitor added");
			}
		};
		// Route updates are only logged; route geometry reaches raceData through receiveRoute
		// instead.
		this.routesListener = new IRoutesListener() {
			@Override
			public void updateRoute(final IRoute route) {
				AbstractDataSubscriber.LOGGER.debug(String.format("Updating the attributes for the route: %1$s",
						route.getMetadata().getText()));
			}
		};
		// Add, update and delete go into eventData; reload, abandon, startTracking and
		// dataSourceChanged are only logged.
		this.racesListener = new IRacesListener() {
			@Override
			public void updateRace(final IRace race) {
				AbstractDataSubscriber.this.eventData.updateRace(race);
				AbstractDataSubscriber.LOGGER.debug("Race updated");
			}

			@Override
			public void deleteRace(final UUID id) {
				AbstractDataSubscriber.this.eventData.deleteRace(id);
				AbstractDataSubscriber.LOGGER.debug("Race removed");
			}

			@Override
			public void addRace(final IRace race) {
				AbstractDataSubscriber.this.eventData.addRace(race);
				AbstractDataSubscriber.LOGGER.debug("Race added");
			}

			@Override
			public void reloadRace(final UUID raceId) {
				AbstractDataSubscriber.LOGGER.debug("Race reloaded");
			}

			@Override
			public void abandonRace(final UUID raceId) {
				AbstractDataSubscriber.LOGGER.debug("Race abandoned");
			}

			@Override
			public void startTracking(final UUID raceId) {
				AbstractDataSubscriber.LOGGER.debug("Race initialized");
			}

			@Override
			public void dataSourceChanged(final IRace race, final DataSource lastDataSource, final URI storedUri,
					final URI liveUri) {
				AbstractDataSubscriber.LOGGER.debug("Data source changed from " + lastDataSource + " to "
						+ race.getDataSource());
			}
		};
		this.controlsListener = new IControlsListener() {
			@Override
			public void addControl(final IControl control) {
				AbstractDataSubscriber.this.eventData.addControl(control);
				AbstractDataSubscriber.LOGGER.debug("Control added");
			}

			@Override
			public void deleteControl(final UUID id) {
				AbstractDataSubscriber.this.eventData.deleteControl(id);
				AbstractDataSubscriber.LOGGER.debug("Control removed");
			}

			@Override
			public void updateControl(final IControl control) {
				AbstractDataSubscriber.this.eventData.updateControl(control);
				AbstractDataSubscriber.LOGGER.debug("Control updated");
			}
		};
		// Tracking times reach the shared timer only when positive, so 0 or a negative value
		// leaves the earlier setting in place.
		this.receiveStartStop = new IRaceStartStopTimesChangeListener() {
			@Override
			public void gotTrackingStartStopTime(final IRace race, final IStartStopData startStopTimes) {
				// Applies only a positive start time.
				if (startStopTimes.getStartTime() > 0L) {
					AbstractDataSubscriber.this.raceData.getEventData().getTimer()
							.setTrackingStartTime(startStopTimes.getStartTime());
					AbstractDataSubscriber.LOGGER.debug(String.format("TrackingStartTime = %1$s",
							TimeUtils.formatDate(startStopTimes.getStartTime())));
				}
				// A positive stop time ends both tracking and the race on the timer.
				if (startStopTimes.getStopTime() > 0L) {
					AbstractDataSubscriber.this.raceData.getEventData().getTimer()
							.setTrackingEndTime(startStopTimes.getStopTime());
					AbstractDataSubscriber.this.raceData.getEventData().getTimer()
							.setRacelEndTime(startStopTimes.getStopTime());
					AbstractDataSubscriber.LOGGER.debug(String.format("TrackingEndTime = %1$s",
							TimeUtils.formatDate(startStopTimes.getStopTime())));
				}
			}

			@Override
			public void gotRaceStartStopTime(final IRace race, final IStartStopData startStopTimes) {
				// Unlike the tracking start, the race start is set even when it is 0 or negative;
				// only the log line checks that it is positive.
				AbstractDataSubscriber.this.raceData.getEventData().getTimer()
						.setRaceStartTime(startStopTimes.getStartTime());
				if (startStopTimes.getStartTime() > 0L) {
					AbstractDataSubscriber.LOGGER.debug(String.format("RaceStartTime = %1$s",
							TimeUtils.formatDate(startStopTimes.getStartTime())));
				}
				if (startStopTimes.getStopTime() > 0L) {
					AbstractDataSubscriber.this.raceData.getEventData().getTimer()
							.setTrackingEndTime(startStopTimes.getStopTime());
					AbstractDataSubscriber.this.raceData.getEventData().getTimer()
							.setRacelEndTime(startStopTimes.getStopTime());
					AbstractDataSubscriber.LOGGER.debug(String.format("RaceEndTime = %1$s",
							TimeUtils.formatDate(startStopTimes.getStopTime())));
				}
			}
		};
		this.eventData = ed;
		this.gpsDataHandler = new DataRegister(competitors);
		this.timer = timer;
		this.observableHelper = new ObservableHelper(this);
		timer.setLiveConnected(false);
	}

	@Override
	public IGPSDataHandler getDataHandler() {
		return this.gpsDataHandler;
	}

	/**
	 * Example with a 5 s timeout: first live error at 10,000 ms; at 12,000 the cutoff is 7,000, so
	 * nothing fires; at 16,000 the cutoff is 11,000 and 10,000 is older, so it fires. The 0 < test
	 * excludes both -1 and 0.
	 */
	private synchronized void checkConnection() {
		final long errorCutoff = TimeUtils.getUTCTime() - AbstractDataSubscriber.ERROR_DIALOG_TIMEOUT.inMillis();
		final boolean liveError = 0L < this.liveErrorTime && this.liveErrorTime < errorCutoff;
		final boolean storageError = 0L < this.storedErrorTime && this.storedErrorTime < errorCutoff;
		if (liveError || storageError) {
			// The error flags are fixed when this status is built, while usage, connection history
			// and ports are read from the fields each time a getter is called.
			this.observableHelper.fireObservableEvents("subscriber_error",
					new IDataSubscriberStatus() {
						@Override
						public int getStoredDataPort() {
							return AbstractDataSubscriber.this.storedDataPort;
						}

						@Override
						public int getStoredDataStatus() {
							return AbstractDataSubscriber.calcStatusCode(AbstractDataSubscriber.this.usesStoredData,
									AbstractDataSubscriber.this.hasHadStoredDataConnection, storageError);
						}

						@Override
						public int getLiveDataStatus() {
							return AbstractDataSubscriber.calcStatusCode(AbstractDataSubscriber.this.usesLiveData,
									AbstractDataSubscriber.this.hasHadLiveDataConnection, liveError);
						}

						@Override
						public int getLiveDataPort() {
							return AbstractDataSubscriber.this.liveDataPort;
						}
					});
			// Setting 0 rather than -1 keeps a new error from restarting the clock. Live errors
			// can report again only after Connected sets -1, and since nothing shown resets
			// storedErrorTime to -1, stored errors report at most once per instance.
			if (this.liveErrorTime > 0L) {
				this.liveErrorTime = 0L;
			}
			if (this.storedErrorTime > 0L) {
				this.storedErrorTime = 0L;
			}
		}
	}

	@Override
	public void gotServerTime(final long serverTime, final long localTime) {
		// Aligns the shared timer with the server clock; this listener is registered only when
		// live data is used.
		this.raceData.getEventData().getTimer().calibrateTimer(serverTime);
	}

	@Override
	public void gotLiveDataEvent(final ILiveDataEvent event) {
		// Events with no status are ignored.
		if (event.getStatusType() == null) {
			return;
		}
		switch (event.getStatusType()) {
		case Connected: {
			AbstractDataSubscriber.LOGGER.info("Live data connected");
			this.hasHadLiveDataConnection = true;
			// A successful connect cancels any pending error, so the timeout count starts again at
			// the next error.
			this.liveErrorTime = -1L;
			break;
		}
		case Disconnected: {
			// Disconnecting alone does not start the error clock; only Error does.
			AbstractDataSubscriber.LOGGER.info("Live data disconnected");
			break;
		}
		case Error: {
			AbstractDataSubscriber.LOGGER
					.info(String.format("Live data connect error: %1$s", event.getErrorMsgs()));
			// Only the first error of a run is timestamped, so repeated errors do not push the
			// report further back.
			if (this.liveErrorTime == -1L) {
				this.liveErrorTime = TimeUtils.getUTCTime();
			}
			this.checkConnection();
			break;
		}
		}
	}

	@Override
	public void gotStoredDataEvent(final IStoredDataEvent event) {
		if (event.getType() == null) {
			return;
		}
		switch (event.getType()) {
		case Begin: {
			AbstractDataSubscriber.LOGGER.info("Stored data begin");
			// Marks that stored data was reached, which makes a later stored error status 3.
			this.hasHadStoredDataConnection = true;
			if (this.dataLoadingProgress != null) {
				this.dataLoadingProgress.loadingStarted();
				break;
			}
			break;
		}
		case End: {
			AbstractDataSubscriber.LOGGER.info("Stored data end");
			if (this.dataLoadingProgress != null) {
				this.dataLoadingProgress.loadingFinished();
				break;
			}
			break;
		}
		case Error: {
			AbstractDataSubscriber.LOGGER.warn(String.format("Stored data error: %1$s", event.getError()));
			if (this.storedErrorTime == -1L) {
				this.storedErrorTime = TimeUtils.getUTCTime();
			}
			this.checkConnection();
			break;
		}
		case Progress: {
			// Logs the fraction as a rounded percentage, for example 0.375 becomes 38%.
			AbstractDataSubscriber.LOGGER.info(String.format("Stored data progress: %1$d%%",
					Math.round(event.getProgress() * 100.0f)));
			if (this.dataLoadingProgress != null) {
				this.dataLoadingProgress.setProgress(event.getProgress());
				break;
			}
			break;
		}
		}
	}

	@Override
	public void stopped(final Object source) {
		AbstractDataSubscriber.LOGGER.info("Stopped");
	}

	private int getTcpPortFromUri(final URI uri) {
		if (uri != null && "tcp".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPort();
		}
		return -1;
	}

	@Override
	public void initialize(final IRace race, final IDataLoadingProgress dataLoadingProgress,
			final UUID... competitors) throws SubscriberInitializationException {
		final long currentDate = TimeUtils.getUTCTime();
		// The cast requires the event's race data to be a DefaultRaceData.
		this.raceData = (DefaultRaceData) this.eventData.getRaceData();
		this.dataLoadingProgress = dataLoadingProgress;
		// Subscribes only if the race was already initialized or the current time is within the
		// event's start and end; both branches set initialized, so a second call always
		// subscribes.
		if (race.isInitialized() || (race.getEvent().getEventStartTime() <= currentDate && race.getEvent()
				.getEventEndTime() > currentDate)) {
			URI liveUri = race.getEvent().getLiveURI();
			URI storedUri = race.getEvent().getStoredURI();
			// Expected to be a JSON object with optional "stored" and "live" arrays of URI
			// strings.
			final String dataServers = race.getParameterSet().getParameter("dataservers");
			// Optionally pick one of the listed alternative servers at random
			if (dataServers != null && !dataServers.isEmpty()) {
				final Random r = new Random();
				try {
					final JSONObject json = new JSONObject(dataServers);
					// A stored URI ending in ".mtb" is never replaced, and a missing stored URI is
					// not created from the list.
					if (storedUri != null && !storedUri.toString().endsWith(".mtb") && !json.isNull("stored")) {
						JSONArray storedArr = json.getJSONArray("stored");
						if (storedArr.length() > 0) {
							// Picks one entry uniformly; with three entries the index is 0, 1 or
							// 2.
							int index = r.nextInt(storedArr.length());
							storedUri = new URI(storedArr.get(index).toString());
						}
					}
					if (liveUri != null && !json.isNull("live")) {
						JSONArray liveArr = json.getJSONArray("live");
						if (liveArr.length() > 0) {
							int index = r.nextInt(liveArr.length());
							liveUri = new URI(liveArr.get(index).toString());
						}
					}
				} catch (Exception e) {
					// A JSON or URI error is only logged; a stored URI already swapped before the
					// failure stays swapped.
					AbstractDataSubscriber.LOGGER.error("Error parsing the JSON", e);
				}
			}
			// These flags and ports reflect the URIs after substitution.
			this.usesLiveData = (liveUri != null);
			this.usesStoredData = (storedUri != null);
			this.liveDataPort = this.getTcpPortFromUri(liveUri);
			this.storedDataPort = this.getTcpPortFromUri(storedUri);
			final ISubscriberFactory susbcriberFactory = SubscriptionLocator.getSusbcriberFactory();
			if (this.eventData.getParameters().getParameterBoolean("isMobileApp", false)) {
				susbcriberFactory.setUserId("TracAPI-Android");
			} else {
				susbcriberFactory.setUserId("TracAPI-Applet");
			}
			this.eventSubscriber = susbcriberFactory.createEventSubscriber(race.getEvent());
			race.setInitialized(true);
			long trackingStartTime = race.getTrackingStartTime();
			long trackingEndTime = race.getTrackingEndTime();
			// A negative start becomes 0, and an end that is 0 or less or later than
			// TimeUtils.futureTime becomes futureTime.
			if (trackingStartTime < 0L) {
				trackingStartTime = 0L;
			}
			if (trackingEndTime <= 0L || trackingEndTime > TimeUtils.futureTime) {
				trackingEndTime = TimeUtils.futureTime;
			}
			final long secondsToLoad = this.getSecondsToLoad();
			if (secondsToLoad > -1L) {
				// Example: 600 seconds to load gives now minus 600,000 ms, which is used only if
				// it lies strictly inside the current window; otherwise the window is unchanged.
				final long timeToSet = TimeUtils.getUTCTime() - secondsToLoad * 1000L;
				if (timeToSet > trackingStartTime && timeToSet < trackingEndTime) {
					// With ShowOnlyTrackHistoryLoadSec the timer's start and minimum start also
					// move to the shorter window; without it only the subscription window shrinks.
					if (this.eventData.getParameters().getParameterBoolean("ShowOnlyTrackHistoryLoadSec", false)) {
						this.timer.setTrackingStartTime(timeToSet);
						this.timer.setTrackingStartTimeMin(timeToSet);
					}
					trackingStartTime = timeToSet;
					AbstractDataSubscriber.LOGGER.info(String.format(
							"The event has defined the TrackHistoryLoadSec parameter and the tracking start time is updated to %1$s",
							TimeUtils.formatDate(trackingStartTime)));
				}
			}
			AbstractDataSubscriber.LOGGER.info(String.format("Restricting sequence data to the time interval %1$s to %2$s", TimeUtils.formatDate(trackingStartTime), TimeUtils.formatDate(trackingEndTime)));
			// Attaches the event data's map projection to the event under the key "proj".
			final IAttachmentKey projKey = ModelLocator.getAttachmentManager().newKey(IEvent.class, "proj");
			race.getEvent().setAttachment(projKey, this.eventData.getMapProj());
			// Event-level listeners are attached before the race subscriber is created from the
			// final tracking window.
			this.eventSubscriber.subscribeCompetitors(this.competitorsListener);
			this.eventSubscriber.subscribeControls(this.controlsListener);
			this.eventSubscriber.subscribeRaces(this.racesListener);
			this.raceSubscriber = this.subscribe(race, trackingStartTime, trackingEndTime, competitors);
			race.getEvent().getEventType();
			this.raceSubscriber.subscribeControlPositions(this.receiveControlPoint, trackingStartTime,
					trackingEndTime);
			this.raceSubscriber.subscribeRaceCompetitor(this.raceCompetitorListener);
			this.raceSubscriber.subscribeConnectionStatus(this);
			this.raceSubscriber.subscribeRaceTimesChanges(this.receiveStartStop);
			this.raceSubscriber.subscribeControlPassings(this.receivePassings, competitors);
			this.raceSubscriber.subscribeRouteChanges(this.receiveRoute);
			this.raceSubscriber.subscribeCompetitorSensorData(new ICompetitorSensorDataListener() {
				@Override
				public void gotSensorData(final IRaceCompetitor raceCompetitor, final ISensorData data) {
				}
			});
			if (this.usesLiveData) {
				// The server time subscription is added only when live data is used.
				this.eventSubscriber.subscribeServerTime(this);
			}
		} else {
			// For a race outside its event window the progress reports complete at once, and no
			// subscriber is created.
			if (dataLoadingProgress != null) {
				dataLoadingProgress.setProgress(1.0f);
				dataLoadingProgress.loadingFinished();
			}
			race.setInitialized(true);
		}
	}

	/**
	 * Mobile apps read TrackHistoryLoadSec and other clients read TrackHistoryLoadSecDesktop; a
	 * mobile app without its own key gets -1 and does not fall back to the desktop key.
	 */
	private long getSecondsToLoad() {
		if (this.eventData.getParameters().getParameterBoolean("isMobileApp", false)) {
			if (this.eventData.getParameters().isParameter("TrackHistoryLoadSec")) {
				return this.eventData.getParameters().getParameterLong("TrackHistoryLoadSec");
			}
		} else if (this.eventData.getParameters().isParameter("TrackHistoryLoadSecDesktop")) {
			return this.eventData.getParameters().getParameterLong("TrackHistoryLoadSecDesktop");
		}
		return -1L;
	}

	/**
	 * Needs initialize to have created both subscribers; after the non-subscribing branch or after
	 * stop both fields are null.
	 */
	@Override
	public void start() {
		this.eventSubscriber.start();
		this.raceSubscriber.start();
	}

	/**
	 * Cleans the shared factory first, then stops whichever subscribers exist; nulling them makes
	 * the guarded listeners ignore late callbacks, and a repeat call only cleans the factory
	 * again.
	 */
	@Override
	public synchronized void stop() {
		SubscriptionLocator.getSusbcriberFactory().clean();
		if (this.eventSubscriber != null) {
			this.eventSubscriber.stop();
		}
		if (this.raceSubscriber != null) {
			this.raceSubscriber.stop();
		}
		this.eventSubscriber = null;
		this.raceSubscriber = null;
	}

	@Override
	public IEventSubscriber getEventSubscriber() {
		return this.eventSubscriber;
	}

	@Override
	public IRaceSubscriber getRaceSubscriber() {
		return this.raceSubscriber;
	}

	@Override
	public void addObserver(final Observer observer) {
		this.observableHelper.addObserver(observer);
	}

	/**
	 * Must create and return the race subscriber for the given window and competitors; initialize
	 * registers the race listeners on it and start starts it.
	 */
	protected abstract IRaceSubscriber subscribe(final IRace race, final long trackingStartTime,
			final long trackingEndTime, final UUID... competitors) throws SubscriberInitializationException;

	/**
	 * 0 when the feed is unused, 1 when it has no error, 2 for an error before any connection, and
	 * 3 for an error after one, so a used, once-connected feed with an error gives 3.
	 */
	private static int calcStatusCode(final boolean usesData, final boolean hasHadConnection,
			final boolean hasError) {
		if (!usesData) {
			return 0;
		}
		if (!hasError) {
			return 1;
		}
		return (hasHadConnection ? 3 : 2);
	}

	static {
		LOGGER = Logger.getLogger(AbstractDataSubscriber.class);
		// Five seconds; checkConnection reads it in milliseconds, as 5,000.
		ERROR_DIALOG_TIMEOUT = new Duration(5L, Duration.Unit.SECONDS);
	}
}

/*
 * Keeps the live calculation state of one race: a moving route per race route, a result item per
 * competitor keyed by competitor id, and per-route tables that rank competitors at each control.
 * The constructor builds the routes, may add a wind estimator, and registers every race competitor
 * into a result list attached to its class. Route updates and control passings rebuild the ranking
 * tables through updateMarkPassedResults, which then refreshes first passing times and, when those
 * change, the control positions at those times. Control position updates go straight to that last
 * step, and control position changes can push new directions to the wind estimator. On each timer
 * tick timeChanged updates the event controls and then every route.
 */
package com.gallato.calculation.lib.impl.data;

import com.gallato.calculation.lib.api.CalculationLocator;
import com.gallato.calculation.lib.api.SportType;
import com.gallato.calculation.lib.api.attachments.CompetitorAttachments;
import com.gallato.calculation.lib.api.attachments.CompetitorClassAttachments;
import com.gallato.calculation.lib.api.column.IColumnData;
import com.gallato.calculation.lib.api.column.IColumnFactory;
import com.gallato.calculation.lib.api.column.TableRowComparator;
import com.gallato.calculation.lib.api.data.ICompetitorControlPassingInfo;
import com.gallato.calculation.lib.api.data.IControlPassingData;
import com.gallato.calculation.lib.api.data.IEventData;
import com.gallato.calculation.lib.api.data.IGPSDataSet;
import com.gallato.calculation.lib.api.data.IMovingCompetitor;
import com.gallato.calculation.lib.api.data.IMovingControl;
import com.gallato.calculation.lib.api.data.IMovingControlPoint;
import com.gallato.calculation.lib.api.data.IRaceData;
import com.gallato.calculation.lib.api.data.IResultItem;
import com.gallato.calculation.lib.api.data.IResultList;
import com.gallato.calculation.lib.api.data.ISailingResultItem;
import com.gallato.calculation.lib.api.data.route.IMovingRoute;
import com.gallato.calculation.lib.impl.data.route.MovingRoute;
import com.gallato.common.lib.api.observer.ObservableHelper;
import com.gallato.common.lib.api.observer.Observer;
import com.gallato.model.lib.api.ModelLocator;
import com.gallato.model.lib.api.attachment.AbstractAttachable;
import com.gallato.model.lib.api.data.IControlPassing;
import com.gallato.model.lib.api.data.IControlPassings;
import com.gallato.model.lib.api.data.IPosition;
import com.gallato.model.lib.api.data.IPositionFactory;
import com.gallato.model.lib.api.event.ICompetitor;
import com.gallato.model.lib.api.event.ICompetitorClass;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.model.lib.api.event.IRaceCompetitor;
import com.gallato.model.lib.api.event.StartTimeType;
import com.gallato.model.lib.api.route.IControl;
import com.gallato.model.lib.api.route.IControlRoute;
import com.gallato.model.lib.api.route.IRoute;
import com.gallato.model.lib.impl.event.CompetitorClass;
import com.gallato.timer.lib.api.ITimeUpdateListener;
import com.gallato.util.lib.api.Pair;
import com.gallato.util.lib.api.TimeUtils;
import com.gallato.util.lib.api.autolog.Logger;
import com.gallato.wind.lib.api.IWindDirectionEstimator;
import com.gallato.wind.lib.api.WindAttachments;
import com.gallato.wind.lib.api.WindFactoryNotExistsException;
import com.gallato.wind.lib.api.WindLocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Implements ITimeUpdateListener so a timer can drive timeChanged, and IRaceData for the result
 * and leader queries below.
 */
public class DefaultRaceData extends AbstractAttachable implements ITimeUpdateListener,
		IRaceData {

	private static final Logger LOGGER = Logger.getLogger(DefaultRaceData.class);

	private static final IColumnFactory COLUMN_FACTORY = CalculationLocator.getColumnFactory();

	/**
	 * Result item per competitor id, filled by addCompetitorToClass and handed to the wind
	 * estimator; stop() sets it to null.
	 */
	private Map<UUID, IResultItem> markPassedItems = new HashMap<UUID, IResultItem>();

	/**
	 * Route id to moving route, filled once in the constructor; updateRoute only changes routes
	 * already in this map and never adds one.
	 */
	private Map<UUID, MovingRoute> movingRoutes;

	/**
	 * Route id to a list indexed by control position, each entry holding that control's passings
	 * ranked by control time; stays null until the first updateMarkPassedResults, and
	 * getControlPassingInfoList returns an empty list while it is null.
	 */
	private Map<UUID, List<List<CompetitorControlPassInfo>>> markPassedResults = null;

	/**
	 * Route id to an array with one slot per control of that route, holding the pass time of the
	 * first-ranked competitor or null; arrays are allocated in updateRoute.
	 */
	private Map<UUID, Date[]> markFirstPassingTime;

	/**
	 * Route id to an array with one slot per control, holding the control position at the first
	 * passing time; the map is created on the first route update that changes a route.
	 */
	private Map<UUID, IPosition[]> markFirstPassingGeoPos;

	private final IEventData eventData;

	private final IRace race;

	private IWindDirectionEstimator windEstimator;

	private MovingRoute defaultRoute;

	/**
	 * Built on the first call to getMultiClassResultList and reused afterwards.
	 */
	private MultipleResultList multipleResultList;

	private final ObservableHelper observableHelper;

	private static final IPositionFactory POSITION_FACTORY = ModelLocator.getPositionFactory();

	/**
	 * Routes are built before competitors are added because addRaceCompetitor looks up the
	 * competitor's route in movingRoutes, and the wind estimator is created first so sailing
	 * result items receive it.
	 */
	public DefaultRaceData(IEventData eventData, IRace race) {
		this.eventData = eventData;
		this.race = race;

		this.observableHelper = new ObservableHelper(this);
		movingRoutes = new HashMap<UUID, MovingRoute>();
		markFirstPassingTime = new HashMap<UUID, Date[]>();
		for (IRoute route : race.getRoutes()) {
			movingRoutes.put(route.getId(), new MovingRoute(eventData, race, route));
		}
		// Stays null if the race's default route id is not among race.getRoutes().
		defaultRoute = movingRoutes.get(race.getDefaultRoute().getId());

		try {
			// The estimator is only created when the parameter is set and the race has exactly one
			// route.
			if (eventData.getParameters().getParameterBoolean("WindEstimator", false)
					&& movingRoutes.size() == 1) {
				LOGGER.info("Detected WindEstimator flag.");
				this.windEstimator = WindLocator.getWindDirectionEstimatorFactory()
						.createWindDirectionEstimator();
				WindAttachments.setWindDirectionEstimator(this, windEstimator);
			}
		} catch (WindFactoryNotExistsException e) {
			// With no wind factory windEstimator stays null; the wind calls in this class check
			// for null before using it.
			LOGGER.warn(e.getMessage());
		}

		// Create the results for all the competitors in the race
		for (IRaceCompetitor comp : race.getRaceCompetitors()) {
			addRaceCompetitor(comp);
		}

		// The result item map is given to the estimator only after the loop above has filled it
		// with every competitor in the race.
		if (windEstimator != null) {
			windEstimator.setCompetitorMarksPassedMap(markPassedItems);
			eventData.getTimer().addTimeUpdateListener(windEstimator);
		}

		if (eventData.isRouteSport()) {
			eventData.getParameters().makeProperURL("pathroutes.php");
		}
	}

	/**
	 * Primes the list with an initial time of now, attaches it to the class so later lookups find
	 * and reuse it, and registers it with the event timer for later ticks.
	 */
	private void initializeResultList(IResultList resultList, ICompetitorClass compClass) {
		resultList.timeChanged(0, System.currentTimeMillis());
		CompetitorClassAttachments.setResultList(compClass, resultList);
		eventData.getTimer().addTimeUpdateListener(resultList);
	}

	/**
	 * Builds a result list for a class: columns come from the "Result" parameters, the comparator
	 * sorts rows by those same columns, and the list type follows the sport type.
	 */
	private IResultList createResultList(ICompetitorClass compClass) {
		List<IColumnData> cols = COLUMN_FACTORY.createColumns(eventData.getParameters(), "Result");
		// If not columns were found, use the default columns
		if (cols == null) {
			// Fallback of six columns with widths between 20 and 60 when the parameters define
			// none.
			cols = new ArrayList<IColumnData>();
			cols.add(COLUMN_FACTORY.createColumn("RowNumber", "", 20));
			cols.add(COLUMN_FACTORY.createColumn("ColorMarker", "", 20));
			cols.add(COLUMN_FACTORY.createColumn("Ini", "ini.", 40));
			cols.add(COLUMN_FACTORY.createColumn("BoatAfter", "after", 30));
			cols.add(COLUMN_FACTORY.createColumn("BoatSpeed", "knots", 30));
			cols.add(COLUMN_FACTORY.createColumn("Name", "name", 60));
		}

		TableRowComparator comparator = new TableRowComparator(cols);

		return SportType.SAILING.equals(eventData.getSportType()) ? new SailingResultList(
				this, compClass.getId(), comparator, cols, eventData.getTimer())
				: new RouteResultList(this, compClass.getId(), comparator, cols);
	}

	/**
	 * Registers the competitor only if its class id equals this class's id; a competitor without a
	 * class is logged and skipped. The class must be a CompetitorClass for the cast, and a later
	 * call for the same competitor id replaces the earlier result item.
	 */
	private void addCompetitorToClass(IMovingCompetitor comp, ICompetitorClass compClass, IResultList resultList) {

		if (comp.getCompetitorClass() == null) {
			LOGGER.error("Competitor has no class defined: " + comp.getName());
		} else if (comp.getCompetitorClass().getId().equals(compClass.getId())) {
			((CompetitorClass) compClass).addCompetitor(comp);
			// Sailing competitors get a result item that also receives the event data and the wind
			// estimator, which may be null; other sports get a route result item. Both use the
			// competitor's own route.
			AbstractResultItem resultItem = SportType.SAILING.equals(eventData.getSportType()) ? new SailingResultItem(
					comp, resultList, race, eventData, windEstimator, comp.getRoute())
					: new RouteResultItem(comp, resultList, race, comp.getRoute());
			markPassedItems.put(comp.getId(), resultItem);
		}

	}

	/**
	 * Finds the competitor's class by comparing ids over the event's class map and reuses its
	 * attached result list, creating one on first use. If no class matches, a new class with the
	 * competitor's class id and name is added to the map and gets a fresh result list.
	 */
	private void addCompetitorToClass(IMovingCompetitor comp) {

		for (ICompetitorClass compClass : eventData.getCompetitorClassesMap().values()) {
			if (compClass.getId().equals(comp.getCompetitorClass().getId())) {
				IResultList resultList = CompetitorClassAttachments.getResultList(compClass);
				if (resultList == null) {
					resultList = createResultList(compClass);
					initializeResultList(resultList, compClass);
				}
				addCompetitorToClass(comp, compClass, resultList);
				return;
			}
		}
		LOGGER.info("Not class found for the competitor " + comp.getName() + ". Creating it...");
		ICompetitorClass compClass = new CompetitorClass(comp.getCompetitorClass().getId(), comp
				.getCompetitorClass().getName(), null);
		eventData.getCompetitorClassesMap().put(compClass.getId(), compClass);

		IResultList resultList = createResultList(compClass);
		initializeResultList(resultList, compClass);
		addCompetitorToClass(comp, compClass, resultList);

	}

	/**
	 * Get the result items of all competitors, holding the passed marks and
	 * distances.
	 * 
	 * @return Map of competitor id to its result item
	 */
	@Override
	public final Map<UUID, IResultItem> getCompetitorMarksPassedMap() {
		// Returns the map itself, not a copy, so callers see later additions and removals; after
		// stop() this returns null.
		return markPassedItems;
	}

	/**
	 * Event controls are updated before the routes, each route is advanced to the new time, and
	 * the wind estimator gets its directions only for routes that have controls and at least one
	 * leg.
	 */
	@Override
	public void timeChanged(int timerMode, long time) {
		// Update the event set of controls
		((EventData) eventData).updateControls(timerMode, time);

		// Iterate over all the defined routes and update them
		for (MovingRoute route : movingRoutes.values()) {
			route.timeChanged(timerMode, time);
			// Update wind
			if (route.getControls() != null && route.getControlsSize() > 0
					&& route.getLegsSize() != 0 && windEstimator != null) {
				windEstimator.setDirections(route.getMainDirection(), route.getLegDirections(),
						false);
			}
		}
	}

	/**
	 * Update a route within the event. The helper data structures are only
	 * refreshed if the route exists and was updated with the included
	 * controls. This method is synchronized to ensure that only one process
	 * modifies the routes at the same time.
	 * 
	 * @param routeId
	 *            Id of the route
	 * @param controls
	 *            Array of controls IDs
	 * @param eventDate
	 *            Date of the routes update event
	 */
	public synchronized void updateRoute(UUID routeId, List<UUID> controls, Date eventDate) {
		// Update the moving route with its own datastructure.
		// Add any missing control points to the event control points map
		MovingRoute route = movingRoutes.get(routeId);

		// check if updated and also add available controls to data structure
		if (route != null && route.updateRoute(routeId, controls, eventDate)) {
			// Every result item whose competitor runs on the changed route is told the new control
			// list.
			for (IResultItem resultItem : markPassedItems.values()) {
				if (routeId.equals(resultItem.getCompetitor().getRoute().getId())) {
					((AbstractResultItem) resultItem).routeChanged(route.getControls());
				}
			}
			// adjust helper data structures
			if (markFirstPassingGeoPos == null) {
				markFirstPassingGeoPos = new HashMap<UUID, IPosition[]>();
			}
			// Fresh arrays sized to the new control count drop any earlier first passing data;
			// updateMarkPassedResults below then fills the times again.
			markFirstPassingGeoPos.put(routeId, new IPosition[route.getControlsSize()]);
			markFirstPassingTime.put(routeId, new Date[route.getControlsSize()]);

			// refresh the control passed events
			updateMarkPassedResults(routeId);
		}
	}

	/**
	 * A null routeId means the race's default route. An unknown route or an index past the last
	 * control gives an empty list; otherwise a new list holding the stored passing objects is
	 * returned, so callers cannot reorder the internal ranking.
	 */
	@Override
	public synchronized List<ICompetitorControlPassingInfo> getControlPassingInfoList(UUID routeId,
			int index) {
		if (markPassedResults == null) {
			return Collections.emptyList();
		}
		List<List<CompetitorControlPassInfo>> markPassedRoute;
		if (routeId == null) {
			markPassedRoute = markPassedResults.get(race.getDefaultRoute().getId());
		} else {
			markPassedRoute = markPassedResults.get(routeId);
		}
		if (markPassedRoute != null && index < markPassedRoute.size()) {
			return new ArrayList<ICompetitorControlPassingInfo>(markPassedRoute.get(index));
		}
		return Collections.emptyList();
	}

	/**
	 * Copies the incoming position through the position factory and stores it on the indexed point
	 * of the event control. First-passing positions are recomputed for that control even when the
	 * position is rejected.
	 */
	@Override
	public void processControlPointPosition(IControl controlToUpdate, IPosition position, int index) {
		UUID controlId = controlToUpdate.getId();
		IMovingControl movingControl = eventData.getControl(controlId);
		if (movingControl != null) {
			IPosition positionToCache = POSITION_FACTORY.createPosition(position.getLongitude(),
					position.getLatitude(), position.getHeight(), position.getSpeed(),
					position.getDirection(), position.getM(), position.getTimestamp());
			// A zero timestamp, or latitude and longitude both 0.0, is treated as no fix and not
			// stored; for example a position with timestamp 0 is ignored.
			if (position.getTimestamp() > 0
					&& (positionToCache.getLatitude() != 0.0 || positionToCache.getLongitude() != 0.0)) {
				if (index < movingControl.getControlPoints().size()) {
					IMovingControlPoint controlPoint = (IMovingControlPoint) movingControl.getControlPoints().get(index);
					controlPoint.setPosition(position.getTimestamp(), positionToCache);
				} else {
					LOGGER.error("Error updating an invalid control " + controlToUpdate
							+ " for the control point " + index);
				}
			}
			updateCPFirstPassingPos(movingControl);
		} else {
			LOGGER.warn("Control point " + controlId + " not found");
		}
	}

	/**
	 * Turns a route of controls into control ids; a single null control drops the whole route
	 * without any update.
	 */
	@Override
	public void processRoute(IControlRoute route, long timestamp) {
		List<UUID> controlIds = new ArrayList<UUID>(route.getControls().size());
		for (IControl control : route.getControls()) {
			if (control == null) {
				// Log this event
				LOGGER.warn("Unusable route - contains null point");
				// Don't process this route
				return;
			}
			controlIds.add(control.getId());
		}
		updateRoute(route.getId(), controlIds, new Date(timestamp));
	}

	/**
	 * For each control index it collects every competitor on the route who has passed more than
	 * that many controls, so a competitor with 3 passings appears at controls 0, 1 and 2. Each
	 * list is ranked by leg time to set leg positions, then by control time to set positions, and
	 * the first passing times are refreshed at the end.
	 */
	private synchronized void updateMarkPassedResults(UUID routeId) {
		if (markPassedResults == null) {
			markPassedResults = new HashMap<UUID, List<List<CompetitorControlPassInfo>>>();
		}
		MovingRoute markRoute = movingRoutes.get(routeId);
		// An unknown route leaves the tables unchanged, though the outer map is created first.
		if (markRoute == null) {
			return;
		}
		List<List<CompetitorControlPassInfo>> marksList = new ArrayList<List<CompetitorControlPassInfo>>(
				markRoute.getControlsSize());
		markPassedResults.remove(routeId);
		markPassedResults.put(routeId, marksList);
		for (int markNum = 0; markNum < markRoute.getControlsSize(); markNum++) {
			List<CompetitorControlPassInfo> pos = new ArrayList<CompetitorControlPassInfo>();

			for (IResultItem mpi : markPassedItems.values()) {
				if (mpi.isInRoute(routeId)) {
					List<IControlPassingData> controlsPassed = mpi.getControlsPassed();
					if (controlsPassed != null && controlsPassed.size() > markNum) {
						pos.add(new CompetitorControlPassInfo(mpi, markNum, race
								.getStartTimeType(), eventData.getTimer().getRaceStartTime()));
					}
				}
			}
			marksList.add(pos);
		}

		for (List<CompetitorControlPassInfo> cpis : marksList) {
			Collections.sort(cpis, new ICompetitorControlPassingInfo.CompareLegTimes());
			// Update leg positions since the order by time in current leg has changed
			int legPos = 1;
			// Leg positions start at 1 in leg-time order.
			for (CompetitorControlPassInfo cpi : cpis) {
				cpi.setLegPos(legPos++);
			}
			try {
				Collections.sort(cpis, new ICompetitorControlPassingInfo.CompareControlTimes());
			} catch (Exception e) {
				LOGGER.error("Error ordering the list of competitors by control times", e);
			}

			// re-calculate positions
			int pos = 1;
			for (CompetitorControlPassInfo cpi : cpis) {
				cpi.setPos(pos++);
			}
		}

		// now calculate delta positions
		for (List<CompetitorControlPassInfo> cpis : marksList) {
			if (cpis != null) {
				// Starts at 1 because the first competitor at a control has no one ahead to
				// compare with.
				for (int i = 1; i < cpis.size(); i++) {
					cpis.get(i).setDeltaPos(cpis.get(i).getPos() - cpis.get(i - 1).getPos());
				}
			}
		}
		updateCPFirstPassingTime(markRoute);
	}

	/**
	 * Returns early for a route whose arrays were never allocated by updateRoute. For each control
	 * the first entry of the ranked list gives the first passing time, or null if nobody has a
	 * positive position there. Any change triggers a recompute of every first passing position.
	 */
	private synchronized void updateCPFirstPassingTime(MovingRoute markRoute) {
		LOGGER.debug("UpdateCPFirstPassingTime: ");
		Date[] cpFirstPassingTime = markFirstPassingTime.get(markRoute.getID());
		if (cpFirstPassingTime == null) {
			return;
		}
		boolean needListenersNotification = false;
		for (int i = 0; i < markRoute.getControlsSize(); i++) {
			List<ICompetitorControlPassingInfo> passInfo = getControlPassingInfoList(markRoute
					.getID(), i);
			if (!passInfo.isEmpty() && passInfo.get(0).getPos() > 0) {
				Date newFirstPassingTime = passInfo.get(0).getPassTime();
				// Dates are compared by identity, so a new Date object with the same time also
				// counts as a change.
				if (newFirstPassingTime != cpFirstPassingTime[i]) {
					cpFirstPassingTime[i] = newFirstPassingTime;
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("" + i + "(" + newFirstPassingTime + "),");
					}
					needListenersNotification = true;
				}
			} else {
				// Clearing a slot that held a time is also a change that needs the positions
				// recomputed.
				if (cpFirstPassingTime[i] != null) {
					needListenersNotification = true;
				}
				cpFirstPassingTime[i] = null;
			}
		}
		if (needListenersNotification) {
			updateCPFirstPassingPos(null);
		}

	}

	/**
	 * This method should be called either after a control position changes or
	 * after the first passing times have changed.
	 * 
	 * It is responsible for updating the first passing positions of each
	 * route, and refreshing the wind estimator directions when they have
	 * changed.
	 * 
	 */
	private synchronized void updateCPFirstPassingPos(final IControl changedCPs) {
		// Long.MAX_VALUE is the time used until a control with a first passing time is met; a slot
		// without a time reuses the last time seen, so times [t0, null, t2] look up control 1 at
		// t0. The variable is declared outside the route loop, so its value carries into the next
		// route.
		Date l_FPT = new Date(Long.MAX_VALUE);
		if (movingRoutes == null) {
			return;
		}
		boolean needListenersNotification = false;
		for (MovingRoute markRoute : movingRoutes.values()) {
			if (markRoute.getControls() != null) {
				Date[] cpFirstPassingTime = markFirstPassingTime.get(markRoute.getID());
				IPosition[] cpFirstPassingGEOPos = markFirstPassingGeoPos.get(markRoute.getID());
				for (int i = 0; i < markRoute.getControlsSize(); i++) {
					IMovingControl iturn = markRoute.getControls().get(i);
					if (cpFirstPassingTime[i] != null) {
						l_FPT = cpFirstPassingTime[i];
					}
					// Only entries whose control is the one passed in, or is null, are recomputed.
					// A null argument recomputes every entry.
					if (changedCPs == null || iturn == null || iturn == changedCPs) {
						IPosition lp = null;
						lp = iturn == null ? null : iturn.getPosition(l_FPT);
						// A slot is rewritten when the looked-up position changes from null to a
						// value, from a value to null, or to an unequal value.
						if ((lp == null && cpFirstPassingGEOPos[i] != null)
								|| (lp != null && cpFirstPassingGEOPos[i] == null)
								|| (lp != null && !lp.equals(cpFirstPassingGEOPos[i]))) {
							cpFirstPassingGEOPos[i] = lp;
							needListenersNotification = true;
						}
					}
				}
			}
			// The flag is not reset per route, so once any slot changes, this route and every
			// route handled after it push directions to the estimator with the third argument
			// true.
			if (needListenersNotification && windEstimator != null) {
				windEstimator.setDirections(markRoute.getMainDirection(), markRoute
						.getLegDirections(), true);
			}
		}

	}

	/**
	 * Builds the competitor's list of controls and pass times and hands it to its result item,
	 * then re-ranks the competitor's route. An unknown competitor, a passing without a control, or
	 * an unknown control ends the call before the result item is changed.
	 */
	@Override
	public void processControlsPassed(IRaceCompetitor raceCompetitor, IControlPassings result) {
		UUID competitorId = raceCompetitor.getCompetitor().getId();
		IResultItem resItem = markPassedItems.get(competitorId);
		if (resItem == null) {
			LOGGER.warn("process_marks_passed: Competitor " + competitorId + " not found");
			return;
		}
		LOGGER.debug("Received mark passings for competitor " + competitorId);
		List<IControlPassing> cps = result.getPassings();
		List<Pair<IMovingControl, Date>> cpds = new ArrayList<Pair<IMovingControl, Date>>(cps
				.size());
		for (int i = 0; i < cps.size(); i++) {
			IControlPassing cp = cps.get(i);
			if (cp.getControl() == null) {
				return;
			}
			UUID controlId = cp.getControl().getId();
			long time = cp.getTimestamp();
			IMovingControl cpi = eventData.getControl(controlId);
			if (cpi == null) {
				LOGGER.warn("process_marks_passed: Control point " + controlId + " not found");
				return;
			} else {
				// With a race start type and a non-zero race start time, the first passing is
				// recorded at the race start; a start passing 3 s after a 10:00:00 start is stored
				// as 10:00:00.
				if (i == 0 && eventData.getTimer().getRaceStartTime() != 0
						&& race.getStartTimeType() == StartTimeType.RaceStart) {
					time = eventData.getTimer().getRaceStartTime();
				}
				cpds.add(Pair.make(cpi, new Date(time)));
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("  " + cpds.size() + ". Control " + cpi + " at "
							+ TimeUtils.formatDate(time));
				}
			}
		}
		resItem.setControlsPassed(cpds);
		updateMarkPassedResults(raceCompetitor.getRoute().getId());
	}

	/**
	 * Directions of the default route only.
	 */
	public double[] getLegDirections() {
		return defaultRoute.getLegDirections();
	}

	@Override
	public IEventData getEventData() {
		return eventData;
	}

	/**
	 * Takes each class leader on the default route and keeps the one with the smallest distance to
	 * finish; on equal distances the first one met stays. Returns null when no class has such a
	 * leader.
	 */
	@Override
	public IResultItem getLeader() {
		IResultItem leader = null;
		for (ICompetitorClass compClass : eventData.getCompetitorClassesMap().values()) {
			IResultItem leaderClass = getLeader(compClass);

			if (leaderClass == null) {
				continue;
			} else if (!leaderClass.getCompetitor().getRoute().getId().equals(
					getDefaultRoute().getId())) {
				continue;
			}
			if (leader == null || leader.getDistToFinish() > leaderClass.getDistToFinish()) {
				leader = leaderClass;
			}
		}
		return leader;
	}

	@Override
	public IResultItem getLeader(UUID compClassId) {
		return getLeader(eventData.getCompetitorClassesMap().get(compClassId));
	}

	/**
	 * Returns null for a null class or a class without an attached result list.
	 */
	@Override
	public IResultItem getLeader(ICompetitorClass compClass) {
		if (compClass != null) {
			IResultList resultList = CompetitorClassAttachments.getResultList(compClass);
			if (resultList != null) {
				return resultList.getLeader();
			}
		}
		return null;
	}

	@Override
	public IGPSDataSet getCompetitorDataSet(IMovingCompetitor comp) {
		return comp.getGPSDataSet();
	}

	/**
	 * For every route, stores a replay start per competitor who passed the given control, relative
	 * to the tracking start. At control 0 an individual start uses the competitor's start time, a
	 * race start adds the time from start, and any other control uses the pass time or 0 without
	 * one; a pass at 12:05:00 with tracking from 12:00:00 gives 300000 ms.
	 */
	@Override
	public void setStartTimeInControlPoint(int startControl) {
		for (MovingRoute route : movingRoutes.values()) {
			for (ICompetitorControlPassingInfo cpi : eventData.getRaceData()
					.getControlPassingInfoList(route.getID(), startControl)) {
				long startTime = 0;
				if (startControl == 0 && StartTimeType.Individual.equals(race.getStartTimeType())) {
					startTime = cpi.getStartTime();
				} else if (startControl == 0
						&& StartTimeType.RaceStart.equals(race.getStartTimeType())) {
					startTime = cpi.getStartTime() + cpi.getTimeFromStart();
				} else {
					if (cpi.getPassTime() != null) {
						startTime = cpi.getPassTime().getTime();
					}
				}
				CompetitorAttachments.setStartTimeForReplay(cpi.getCompetitor(), startTime
						- getEventData().getTimer().getTrackingStartTime());
			}
		}
	}

	/**
	 * Removes the competitor's result item and takes it out of its class; the removal event is
	 * fired even when the id is not in the competitor map.
	 */
	public void deleteRaceCompetitor(UUID id) {
		ICompetitor movingCompetitor = eventData.getCompetitorMap().get(id);
		if (movingCompetitor != null) {
			markPassedItems.remove(movingCompetitor.getId());
			((CompetitorClass) movingCompetitor.getCompetitorClass())
					.deleteteCompetitor(movingCompetitor);
		}
		observableHelper.fireObservableEvents("racecompetitor_removed", id);
	}

	/**
	 * Proceeds only if the competitor's route exists or, failing that, any route exists, since the
	 * fallback takes the first route the map yields. The race competitor is set before the class
	 * registration, and the start time is set after it.
	 */
	public final void addRaceCompetitor(IRaceCompetitor raceCompetitor) {
		IMovingCompetitor movingCompetitor = eventData.getCompetitorMap().get(
				raceCompetitor.getCompetitor().getId());
		MovingRoute route = raceCompetitor.getRoute() != null ? movingRoutes
				.get(raceCompetitor.getRoute().getId()) : null;
		if (route == null) {
			LOGGER.warn("Error adding a competitor for a route that doesn't exist");
			if (movingRoutes.size() > 0) {
				route = movingRoutes.values().iterator().next();
			}
		}
		if (route == null) {
			LOGGER.error("Impossible to add the competitor");
			return;
		}
		movingCompetitor.setRaceCompetitor(raceCompetitor);

		// Register
		addCompetitorToClass(movingCompetitor);
		// Set the start time and other information based on the received data
		movingCompetitor.setStartTime(raceCompetitor.getStartTime());
		// Observers are told only after the competitor is registered in its class.
		observableHelper.fireObservableEvents("racecompetitor_added", movingCompetitor);
	}

	@Override
	public IRace getRace() {
		return race;
	}

	@Override
	public void addObserver(Observer observer) {
		observableHelper.addObserver(observer);
	}

	@Override
	public IMovingRoute getDefaultRoute() {
		return defaultRoute;
	}

	@Override
	public IMovingRoute getRoute(UUID routeId) {
		return movingRoutes.get(routeId);
	}

	@Override
	public List<IMovingControl> getCurrentRoute(Date eventDate) {
		return defaultRoute.getCurrentRoute(eventDate);
	}

	/**
	 * Collects each class's result list leader, optionally only those on the given route, sorts
	 * them by their natural order and returns the first, or null when none qualify.
	 */
	@Override
	public IResultItem getAbsoluteLeader(UUID routeId) {
		List<IResultItem> leaders = new ArrayList<IResultItem>();
		for (ICompetitorClass compClass : eventData.getCompetitorClassesMap().values()) {
			IResultList resultList = eventData.getCompetitorClassesMap().getResultList(compClass);
			if (resultList != null && resultList.getLeader() != null) {
				if (routeId == null ||
						routeId.equals(resultList.getLeader().getCompetitor().getRoute().getId())) {
					leaders.add(resultList.getLeader());
				}
			}
		}
		Collections.sort(leaders);
		if (leaders.isEmpty()) {
			return null;
		}
		return leaders.get(0);
	}

	/**
	 * Takes from each class the first result, in list order, that still has a control ahead and a
	 * current position, then returns the first after sorting. With 5 controls a last passed index
	 * of 3 counts (3 + 1 < 5) and 4 does not. Every result is cast to ISailingResultItem.
	 */
	@Override
	public IResultItem getAbsoluteLeaderNotOver() {
		List<IMovingControl> currentRoute = getDefaultRoute().getCurrentRoute(null);
		List<IResultItem> leaders = new ArrayList<IResultItem>();
		for (ICompetitorClass compClass : eventData.getCompetitorClassesMap().values()) {
			IResultList resultList = eventData.getCompetitorClassesMap().getResultList(compClass);
			if (resultList != null) {
				for (IResultItem rItem : resultList.getResults()) {
					ISailingResultItem ri = (ISailingResultItem) rItem;
					if (ri.getLatestPassedControlPointIndex() + 1 < currentRoute.size()
							&& ri.getCurrentPosition() != null) {
						leaders.add(ri);
						break;// first in this class which is not over yet
					}
				}
			}
		}
		Collections.sort(leaders);
		if (leaders.size() > 0) {
			return leaders.get(0);
		} else {
			return null;
		}
	}

	@Override
	public IResultList getResultList(ICompetitorClass compClass) {
		return CompetitorClassAttachments.getResultList(compClass);
	}

	/**
	 * The combined list holds the classes that had a result list at the first call and is
	 * registered with the timer once.
	 */
	@Override
	public IResultList getMultiClassResultList() {
		if (multipleResultList == null) {
			multipleResultList = new MultipleResultList(this);
			for (ICompetitorClass compClass : eventData.getCompetitorClassesMap().values()) {
				IResultList resultList = getResultList(compClass);
				if (resultList != null) {
					multipleResultList.addResultList(compClass.getId(), resultList);
				}
			}
			eventData.getTimer().addTimeUpdateListener(multipleResultList);
		}
		return multipleResultList;
	}

	/**
	 * Drops the ranking tables, the combined list, all routes, the default route and the result
	 * item map.
	 */
	public void stop() {
		markPassedResults = null;
		multipleResultList = null;
		movingRoutes.clear();
		defaultRoute = null;
		markPassedItems = null;
	}

}

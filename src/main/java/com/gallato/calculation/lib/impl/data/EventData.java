/*
 * Builds and holds the in-memory calculation state for one race of an event. That state is a map
 * projection, a timer, competitor classes, moving competitors and moving controls, plus a data
 * subscriber that feeds them. The package-private initialize(paramSet, ...) reads the parameter
 * set and creates the shared projection, timer and filters. It then copies the event's controls
 * and competitors into moving objects and picks a subscriber. setRaceData must follow, because the
 * live initialize and notInMassStart read raceData. After that, initialize(progress, isLive)
 * prepares subscriptions, start() runs the timer and subscriber, and model callbacks update the
 * moving objects and notify observers through observableHelper.
 */
package com.gallato.calculation.lib.impl.data;

import com.gallato.calculation.lib.api.CalculationLocator;
import com.gallato.calculation.lib.api.SportType;
import com.gallato.calculation.lib.api.attachments.CompetitorAttachments;
import com.gallato.calculation.lib.api.data.ICompetitorClassesMap;
import com.gallato.calculation.lib.api.data.ICompetitorMap;
import com.gallato.calculation.lib.api.data.IEventData;
import com.gallato.calculation.lib.api.data.IGPSDataSet;
import com.gallato.calculation.lib.api.data.IGPSDataSetFactory;
import com.gallato.calculation.lib.api.data.IMovingCompetitor;
import com.gallato.calculation.lib.api.data.IMovingControl;
import com.gallato.calculation.lib.api.data.IRaceData;
import com.gallato.calculation.lib.api.filter.IGPSFilter;
import com.gallato.calculation.lib.api.subscription.IDataLoadingProgress;
import com.gallato.calculation.lib.api.subscription.IDataSubscriber;
import com.gallato.calculation.lib.impl.data.route.MovingControl;
import com.gallato.calculation.lib.impl.data.route.MovingControlPoint;
import com.gallato.calculation.lib.impl.subscription.RouteDataSubscriber;
import com.gallato.calculation.lib.impl.subscription.SailingDataSubscriber;
import com.gallato.common.lib.api.observer.ObservableHelper;
import com.gallato.common.lib.api.observer.Observer;
import com.gallato.map.lib.api.IMapProj;
import com.gallato.map.lib.api.MapLocator;
import com.gallato.model.lib.api.event.EventType;
import com.gallato.model.lib.api.event.ICompetitor;
import com.gallato.model.lib.api.event.ICompetitorClass;
import com.gallato.model.lib.api.event.IEvent;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.model.lib.api.event.IRaceCompetitor;
import com.gallato.model.lib.api.event.StartTimeType;
import com.gallato.model.lib.api.route.IControl;
import com.gallato.model.lib.api.route.IControlPoint;
import com.gallato.model.lib.api.route.IControlRoute;
import com.gallato.model.lib.api.route.IPathRoute;
import com.gallato.model.lib.api.spatial.IExtent;
import com.gallato.subscription.lib.api.SubscriberInitializationException;
import com.gallato.timer.lib.api.ITimeUpdateListener;
import com.gallato.timer.lib.api.ITimer;
import com.gallato.timer.lib.api.TimerLocator;
import com.gallato.util.lib.api.autolog.Logger;
import com.gallato.util.lib.api.programparameters.IParameterSet;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class EventData implements IEventData {
   private static final Logger LOG = Logger.getLogger(EventData.class);
   private static final IGPSDataSetFactory GPS_DATA_SET_FACTORY = CalculationLocator.getGPSDataSetFactory();
   private final IEvent event;
   private final IRace race;
   public ICompetitorClassesMap eventClassesMap;
   public ITimer timer;
   public IParameterSet params;
   public List<IMovingCompetitor> compList;
   public CompetitorMap compMap;
   public IGPSFilter simpleFilter;
   private SportType sportType;
   private String handicapSystem = "NONE";
   private IMapProj mapProj;
   private IRaceData raceData;
   /**
    * Moving controls keyed by the model control's id and filled by addControl; a second control
    * with the same id replaces the earlier map entry.
    */
   private final Map<UUID, IMovingControl> controlMap = new HashMap();
   /**
    * Every competitor created by makeCompetitor for a control point, kept so updateControls can
    * advance all of them on each ping.
    */
   private final List<IMovingCompetitor> controlPointCompetitors = new LinkedList();
   /**
    * Marker id copied into each new competitor's "markeruuid" property; stays null unless
    * "CompMarkerUUID" is set.
    */
   private UUID defaultCompetitorMarker = null;
   /**
    * Tail length in milliseconds, default 60000; the "defaulttaillength" parameter is multiplied
    * by 1000, so a value of 30 gives 30000.
    */
   private long talelength = 60000L;
   public boolean showNotSnappedPositions = false;
   private boolean isAllCalculated;
   private IDataSubscriber dataSubscriber;
   private boolean showAllPoints;
   private boolean recalcDirAndSpeed;
   private ObservableHelper observableHelper;

   public EventData(IEvent event, IRace race) {
      this.event = event;
      this.race = race;
   }

   /**
    * Must run before the other methods, because they read the projection, timer, class map,
    * competitor containers, filters and subscriber created here.
    */
   void initialize(IParameterSet paramSet, SportType sportType, boolean showFix, boolean multiClass, boolean isAllCalculated) {
      this.params = paramSet;
      this.sportType = sportType;
      this.isAllCalculated = isAllCalculated;
      this.observableHelper = new ObservableHelper(this);
      IExtent raceExtent = this.race.getExtent();
      double eqRectLat1;
      double eqRectLon;
      // The projection center comes from the race extent when it is valid; otherwise from the
      // "startlocation" parameter, otherwise latitude 52.0 and longitude 0.0.
      if(raceExtent != null && raceExtent.isValid()) {
         eqRectLat1 = raceExtent.getCenterLat();
         eqRectLon = raceExtent.getCenterLon();
      } else {
         double centerLat = 52.0D;
         double centerLon = 0.0D;
         String[] startLocation;
         // "startlocation" is given as "lon,lat"
         if(this.params.isParameter("startlocation") && (startLocation = this.params.getParameter("startlocation").split(",")).length == 2) {
            // For example "10.5,45.2" gives centerLon 10.5 and centerLat 45.2; any other number of
            // parts keeps the defaults, and a non-numeric part makes parseDouble throw
            // NumberFormatException.
            centerLon = Double.parseDouble(startLocation[0]);
            centerLat = Double.parseDouble(startLocation[1]);
         }

         eqRectLat1 = centerLat;
         eqRectLon = centerLon;
         // Only in this fallback branch can "EqRectStdParallelLat" override the latitude, and it
         // then sets both the standard parallel and the center latitude passed to setCenter below.
         if(this.params.isParameter("EqRectStdParallelLat")) {
            eqRectLat1 = this.params.getParameterDouble("EqRectStdParallelLat");
         }
      }

      if(this.params.isParameter("RaceHandicapSystem")) {
         this.handicapSystem = this.params.getParameter("RaceHandicapSystem");
      }

      this.recalcDirAndSpeed = false;
      // "ReCalcDirAndSpeed" wins when both parameters are present; "RecalculateDirAndSpeed" is
      // read only when the first is absent, and with neither the recalculation stays off.
      if(this.params.isParameter("ReCalcDirAndSpeed")) {
         this.recalcDirAndSpeed = this.params.getParameterBoolean("ReCalcDirAndSpeed", false);
      } else if(this.params.isParameter("RecalculateDirAndSpeed")) {
         this.recalcDirAndSpeed = this.params.getParameterBoolean("RecalculateDirAndSpeed", false);
      }

      // eqRectLat1 serves as both the standard parallel of the "eqrectm" projection and the center
      // latitude; every GPS data set created later shares this one projection.
      this.mapProj = MapLocator.createMapProjection("eqrectm", eqRectLat1);
      this.mapProj.setCenter(eqRectLon, eqRectLat1);
      this.timer = TimerLocator.getTimerFactory().createTimer(this.params);
      this.eventClassesMap = new DefaultCompetitorClassesMap(this.event.getCompetitorClasses(), multiClass);
      this.compMap = new CompetitorMap();
      this.simpleFilter = CalculationLocator.createGPSFilter("simpleconnector", this.params);
      // When false, initializeCompetitor adds a "pack" filter to each competitor's data set.
      this.showAllPoints = this.params.getParameterBoolean("showallpoints", true);
      this.compList = new LinkedList();
      if(this.params.isParameter("CompMarkerUUID")) {
         this.defaultCompetitorMarker = this.params.getParameterUUID("CompMarkerUUID");
      }

      if(this.params.isParameter("defaulttaillength")) {
         this.talelength = this.params.getParameterLong("defaulttaillength") * 1000L;
      }

      this.showNotSnappedPositions = this.params.getParameterBoolean("shownotsnappedpositions", false);
      // Runs only after the projection, filters, compMap, compList, marker and tail length are
      // set, because addCompetitor and makeCompetitor read all of them; it also runs before any
      // subscriber exists.
      this.initializeFromModel();
      // The route subscriber is chosen only for a route sport whose default route is a path route
      // with at least one segment, when the sport type is not sailing and
      // "ShowNotSnappedPositions" is false; every other case uses SailingDataSubscriber.
      if(this.isRouteSport() && this.race.getDefaultRoute() != null && this.race.getDefaultRoute() instanceof IPathRoute && ((IPathRoute)this.race.getDefaultRoute()).getSegments().size() > 0 && this.sportType != SportType.SAILING && !this.params.getParameterBoolean("ShowNotSnappedPositions", false)) {
         this.dataSubscriber = new RouteDataSubscriber(this, this.compMap, this.timer);
      } else {
         this.dataSubscriber = new SailingDataSubscriber(this, this.compMap, this.timer);
      }

   }

   public void initialize(IDataLoadingProgress progressIndicator, boolean isLive) {
      this.initialize(progressIndicator, isLive, (UUID[])null);
   }

   /**
    * Does nothing when isLive is false. When live it reads raceData, so setRaceData must have been
    * called; a SubscriberInitializationException is logged and not rethrown, so the method returns
    * normally.
    */
   public void initialize(IDataLoadingProgress progressIndicator, boolean isLive, UUID... subscriberUUIDs) {
      if(isLive) {
         IRace raceModel = this.raceData.getRace();

         try {
            this.dataSubscriber.initialize(raceModel, progressIndicator, subscriberUUIDs);
         } catch (SubscriberInitializationException e) {
            LOG.error("Error initializing the subscriptions", e);
         }
      }

   }

   public void start() {
      // The timer is set up before the subscriber starts delivering data.
      this.timer.init();
      this.dataSubscriber.start();
   }

   public IDataSubscriber getDataSubscriber() {
      return this.dataSubscriber;
   }

   public void stop() {
      this.dataSubscriber.stop();
   }

   public ICompetitorMap getCompetitorMap() {
      return this.compMap;
   }

   public String getHandicapSystem() {
      return this.handicapSystem;
   }

   public ITimer getTimer() {
      return this.timer;
   }

   public ICompetitorClassesMap getCompetitorClassesMap() {
      return this.eventClassesMap;
   }

   public IParameterSet getParameters() {
      return this.params;
   }

   public IMapProj getMapProj() {
      return this.mapProj;
   }

   public List<IMovingCompetitor> getCompetitorList() {
      return this.compList;
   }

   public IGPSFilter getSimpleFilter() {
      return this.simpleFilter;
   }

   public IRaceData getRaceData() {
      return this.raceData;
   }

   public boolean isRouteSport() {
      return SportType.ROUTE_SPORT.equals(this.sportType);
   }

   public SportType getSportType() {
      return this.sportType;
   }

   public boolean isAllCalculated() {
      return this.isAllCalculated;
   }

   public boolean notInMassStart() {
      // True for any start-time type other than RaceStart; reads raceData, so it depends on
      // setRaceData having been called.
      return this.raceData.getRace().getStartTimeType() != StartTimeType.RaceStart;
   }

   public void updateControl(IControl control) {
      // Scans the stored moving controls for one whose id matches the model control and updates
      // only the first match; "control_updated" fires even when no match is found.
      Iterator controlIds = this.controlMap.keySet().iterator();

      while(controlIds.hasNext()) {
         UUID movingControlId = (UUID)controlIds.next();
         MovingControl movingControl = (MovingControl)this.controlMap.get(movingControlId);
         if(movingControl.getId().equals(control.getId())) {
            movingControl.update(control);
            break;
         }
      }

      this.observableHelper.fireObservableEvents("control_updated", control);
   }

   public void deleteControl(UUID controlId) {
   }

   /**
    * Creates one MovingControlPoint per model control point, each wrapping a new tracked
    * competitor from makeCompetitor; only the count of model points is used. Example: three
    * control points give three moving points and three new entries in controlPointCompetitors.
    */
   public IMovingControl addControl(IControl control) {
      MovingControl movingControl = new MovingControl(control);
      Iterator controlPoints = control.getControlPoints().iterator();

      // one tracked competitor per control point
      while(controlPoints.hasNext()) {
         IControlPoint controlPoint = (IControlPoint)controlPoints.next();
         movingControl.addControlPoint(new MovingControlPoint(this.makeCompetitor()));
      }

      this.controlMap.put(control.getId(), movingControl);
      return movingControl;
   }

   public void updateCompetitor(ICompetitor competitor) {
      // Null or unknown competitors are ignored; the class is resolved as in addCompetitor,
      // registering the competitor's class in the map when it is missing.
      if(competitor != null && this.compMap.containsKey(competitor.getId())) {
         MovingCompetitor movingCompetitor = (MovingCompetitor)this.compMap.get(competitor.getId());
         ICompetitorClass compClass = this.getCompetitorClassesMap().get(competitor.getCompetitorClass().getId());
         if(compClass == null) {
            compClass = this.getCompetitorClassesMap().addCompetitorClass(competitor.getCompetitorClass());
         }

         // In single-class mode every competitor gets the default class, even when its own class
         // was just registered above.
         if(!this.eventClassesMap.supportMultiClass()) {
            compClass = this.eventClassesMap.getDefaultClass();
         }

         movingCompetitor.update(competitor, compClass);
      }

   }

   public void deleteCompetitor(UUID competitorId) {
   }

   public IMovingCompetitor addCompetitor(ICompetitor competitor) {
      // A second call with a known id returns the existing moving competitor unchanged.
      if(!this.compMap.containsKey(competitor.getId())) {
         MovingCompetitor movingCompetitor = new MovingCompetitor(competitor);
         movingCompetitor.setLoadNotSnappedPositions(this.showNotSnappedPositions);
         ICompetitorClass compClass = this.getCompetitorClassesMap().get(competitor.getCompetitorClass().getId());
         if(compClass == null) {
            compClass = this.getCompetitorClassesMap().addCompetitorClass(competitor.getCompetitorClass());
         }

         // Same class rule as updateCompetitor: the competitor's own class in multi-class mode,
         // the default class otherwise.
         if(this.eventClassesMap.supportMultiClass()) {
            movingCompetitor.update(competitor, compClass);
         } else {
            movingCompetitor.update(competitor, this.eventClassesMap.getDefaultClass());
         }

         this.initializeCompetitor(movingCompetitor);
         // The marker and tail length go into the unknown-properties map under "markeruuid" and
         // "talelength"; the marker may be null.
         movingCompetitor.getUnknownProperties().put("markeruuid", this.defaultCompetitorMarker);
         movingCompetitor.getUnknownProperties().put("talelength", Long.valueOf(this.talelength));
         CompetitorAttachments.setSportType(movingCompetitor, this.sportType.getValue());
         // The competitor is stored in both compMap, keyed by id, and compList, in arrival order.
         this.compMap.put(competitor.getId(), movingCompetitor);
         this.compList.add(movingCompetitor);
         return movingCompetitor;
      } else {
         return this.compMap.get(competitor.getId());
      }
   }

   /**
    * Builds the per-competitor GPS data set and its filter chain in a fixed order: the shared
    * simple filter, an optional "pack" filter, "speedavg", then offset filters chosen by the event
    * type.
    */
   private void initializeCompetitor(MovingCompetitor movingCompetitor) {
      movingCompetitor.setGPSDataSet(GPS_DATA_SET_FACTORY.createDataSet(this.mapProj, this.params));
      movingCompetitor.getGPSDataSet().registerGPSFilter(this.simpleFilter);
      if(!this.showAllPoints) {
         movingCompetitor.getGPSDataSet().registerGPSFilter(CalculationLocator.createGPSFilter("pack", new Object[]{Long.valueOf(60000L), Double.valueOf(1.0D)}));
      }

      movingCompetitor.getGPSDataSet().registerGPSFilter(CalculationLocator.createGPSFilter("speedavg", this.params));
      // Non-route events get "offsetFromStart" and, if the parameters enable it, "dirandspeed";
      // route events get "offsetFinishTime" with a finish distance. This test uses the event's
      // type, not sportType.
      if(EventType.ROUTE_SPORT != this.getEventType()) {
         movingCompetitor.getGPSDataSet().registerGPSFilter(CalculationLocator.createGPSFilter("offsetFromStart", new Object[]{movingCompetitor}));
         if(this.recalcDirAndSpeed) {
            movingCompetitor.getGPSDataSet().registerGPSFilter(CalculationLocator.createGPSFilter("dirandspeed", new Object[0]));
         }
      } else {
         IRaceCompetitor raceCompetitor = this.race.getRaceCompetitor(movingCompetitor.getId());
         // Competitors not found in the race get no offset filter. The competitor's route is cast
         // to both IControlRoute and IPathRoute, so it must be both.
         if(raceCompetitor != null) {
            IControlRoute controlRoute = (IControlRoute)raceCompetitor.getRoute();
            double finishMeters = -1.0D;
            if(controlRoute.getControls() != null && controlRoute.getControls().size() > 0) {
               List route = controlRoute.getControls();
               IControl lastControl = (IControl)route.get(route.size() - 1);
               // The finish distance is the measure of the last control's first point, taken only
               // when that last control is not multiple. Example: a last control whose point has M
               // = 4200 gives finishMeters 4200.
               if(!lastControl.isMultiple()) {
                  finishMeters = lastControl.getControlPoints().get(0).getPosition().getM();
               }
            }

            // fall back to the full route length when the finish position is unknown
            if(finishMeters <= 0.0D) {
               finishMeters = ((IPathRoute)raceCompetitor.getRoute()).getLength();
            }

            movingCompetitor.getGPSDataSet().registerGPSFilter(CalculationLocator.createGPSFilter("offsetFinishTime", new Object[]{movingCompetitor, Double.valueOf(finishMeters)}));
         }
      }

   }

   /**
    * Controls load before competitors; both go through the same add methods that later model
    * callbacks use.
    */
   private void initializeFromModel() {
      Iterator modelItems = this.event.getControls().iterator();

      while(modelItems.hasNext()) {
         IControl control = (IControl)modelItems.next();
         this.addControl(control);
      }

      modelItems = this.event.getCompetitors().iterator();

      while(modelItems.hasNext()) {
         ICompetitor competitor = (ICompetitor)modelItems.next();
         this.addCompetitor(competitor);
      }

   }

   /**
    * Creates a control-point competitor with only the simple filter, unlike the full chain in
    * initializeCompetitor, and records it in controlPointCompetitors; it is never added to compMap
    * or compList.
    */
   private IMovingCompetitor makeCompetitor() {
      IGPSDataSet dataSet = GPS_DATA_SET_FACTORY.createDataSet(this.getMapProj(), this.params);
      dataSet.registerGPSFilter(this.getSimpleFilter());
      MovingCompetitor movingCompetitor = new MovingCompetitor();
      movingCompetitor.setLoadNotSnappedPositions(this.showNotSnappedPositions);
      movingCompetitor.setGPSDataSet(dataSet);
      this.controlPointCompetitors.add(movingCompetitor);
      return movingCompetitor;
   }

   public Collection<IMovingControl> getControls() {
      return this.controlMap.values();
   }

   /**
    * Logs the id, name and string form of every moving control at debug level.
    */
   public void showControls() {
      Iterator entries = this.controlMap.entrySet().iterator();

      while(entries.hasNext()) {
         Map.Entry entry = (Map.Entry)entries.next();
         LOG.debug("Control " + entry.getKey());
         LOG.debug("  Name: " + ((IMovingControl)entry.getValue()).getName());
         LOG.debug("    " + entry.getValue());
      }

   }

   /**
    * For each control-point competitor, sets its start time to the timer's race start and then
    * requests its position at the clock time derived from the ping; the returned position is not
    * kept here.
    */
   void updateControls(int pingType, long pingTime) {
      Iterator competitors = this.controlPointCompetitors.iterator();

      while(competitors.hasNext()) {
         IMovingCompetitor controlPointCompetitor = (IMovingCompetitor)competitors.next();
         controlPointCompetitor.setStartTime(this.timer.getRaceStartTime());
         controlPointCompetitor.getCurrentGPS(controlPointCompetitor.getClockTimeFromTimeVal(pingType, pingTime));
      }

   }

   public IMovingControl getControl(UUID controlUUID) {
      return this.controlMap.get(controlUUID);
   }

   public EventType getEventType() {
      return this.event.getEventType();
   }

   public void updateRace(IRace race) {
      // The live delay is applied only when the updated race is the one this object tracks, scaled
      // by 1000 (30 becomes 30000); every call still notifies observers with "race_list_updated".
      if(this.getRaceData() != null && this.getRaceData().getRace() != null && this.getRaceData().getRace().getId().equals(race.getId())) {
         this.getTimer().setLiveDelayOffset(race.getLiveDelay() * 1000);
      }

      this.observableHelper.fireObservableEvents("race_list_updated", (Object)null);
   }

   public void deleteRace(UUID raceId) {
      this.observableHelper.fireObservableEvents("race_list_updated", (Object)null);
   }

   public void addRace(IRace race) {
      this.observableHelper.fireObservableEvents("race_list_updated", (Object)null);
   }

   public void addObserver(Observer observer) {
      this.observableHelper.addObserver(observer);
   }

   /**
    * raceData is cast to ITimeUpdateListener and registered with the timer, so it must implement
    * that interface and the timer must already exist from initialize.
    */
   void setRaceData(IRaceData raceData) {
      this.raceData = raceData;
      this.getTimer().addTimeUpdateListener((ITimeUpdateListener)raceData);
   }

   public IEvent getEvent() {
      return this.event;
   }
}

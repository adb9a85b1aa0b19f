/*
 * Holds one race's timing, status, visibility, competitors and routes, plus a parameter set and
 * data-source URIs that are resolved lazily on first use. Separate monitors guard separate state:
 * raceCompetitorsMap guards all three competitor collections, and routes guards itself.
 * parameterSetLock guards the parameter set and its URI, and dataSourceLock guards the live,
 * stored and websocket URIs and the derived data source. The stored and live URI getters take
 * dataSourceLock and then, through getParameterSet, parameterSetLock, so new code should keep that
 * order. serialize(ByteBuffer) and the ByteBuffer constructor share one field layout.
 */
package com.gallato.model.lib.impl.event;

import com.gallato.model.lib.api.ModelLocator;
import com.gallato.model.lib.api.event.DataSource;
import com.gallato.model.lib.api.event.ICompetitor;
import com.gallato.model.lib.api.event.IEvent;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.model.lib.api.event.IRaceCompetitor;
import com.gallato.model.lib.api.event.IRaceSerie;
import com.gallato.model.lib.api.event.RaceLoadingException;
import com.gallato.model.lib.api.event.RaceStatusType;
import com.gallato.model.lib.api.event.RaceVisibilityType;
import com.gallato.model.lib.api.event.StartTimeType;
import com.gallato.model.lib.api.route.IRoute;
import com.gallato.model.lib.api.spatial.IExtent;
import com.gallato.model.lib.impl.metadata.AbstractMetadataContainer;
import com.gallato.model.lib.impl.spatial.Extent;
import com.gallato.util.lib.api.UtilLocator;
import com.gallato.util.lib.api.autolog.Logger;
import com.gallato.util.lib.api.exceptions.TimeOutException;
import com.gallato.util.lib.api.programparameters.IParameterSet;
import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class Race extends AbstractMetadataContainer implements IRace
{
	private static final String BLANK = "";
	private static final String LIVE_DELAY_PARAMETER = "LiveDelaySecs";
	private static final String LIVE_URI = "live-uri";
	private static final String STORED_URI = "stored-uri";
	private static final String UTC = "UTC";
	private static final Logger LOGGER = Logger.getLogger(Race.class);
	
	private URI liveUri;
	private URI storedUri;
	private URI websocketsURI;	
	/**
	 * All times are epoch milliseconds and stay 0 until set.
	 */
	private long raceStartTime = 0L;
	private long raceEndTime = 0L;
	private long trackingStartTime = 0L;
	private long trackingEndTime = 0L;
	private long expectedRaceStartTime = 0L;
	/**
	 * When false, the tracking start and end getters report 0 whatever values are stored.
	 */
	private boolean initialized = true;
	
	/**
	 * Three views of one membership, kept in step under the raceCompetitorsMap lock. The map is
	 * keyed by the competitor's id, not by the race competitor.
	 */
	private final List<IRaceCompetitor> raceCompetitors;
	private final Map<UUID, IRaceCompetitor> raceCompetitorsMap;
	private final List<ICompetitor> competitors;
	private final List<IRoute> routes;
	
	private IEvent event;
	private IRaceSerie raceSerie;
	/**
	 * Delay from the LiveDelaySecs parameter, -1 when unset. getLiveDelay prefers liveDelayRace
	 * when that value is positive.
	 */
	private int liveDelay;
	private Integer liveDelayRace;
	private StartTimeType startTimeType;
	private final Object parameterSetLock;
	private final Object dataSourceLock;
	private DataSource dataSource;
	private Extent extent;
	private RaceStatusType status;
	private RaceVisibilityType visibility;
	private URI parametersURI;
	private String courseArea;
	private IParameterSet parameterSet;
	
	
	/**
	 * trackingStart is applied first, which also sets expectedRaceStartTime to its UTC midnight. A
	 * non-null expectedRaceStart then overrides that value, so the two steps must stay in this
	 * order.
	 */
	public Race(String id, String name, boolean initialized, Date trackingStart, Date trackingEnd, Date startTime, Date expectedRaceStart, RaceVisibilityType visbility, URI paramsURI)
	{
		super(visbility == RaceVisibilityType.ONLINE || (!"".equals(id)) ? UUID.fromString(id) : null, name);
		
		this.raceCompetitors = new ArrayList();
		this.raceCompetitorsMap = new HashMap();
		this.competitors = new ArrayList();
		this.routes = new ArrayList();
		this.event = null;
		this.raceSerie = null;
		this.liveDelay = -1;
		this.liveDelayRace = Integer.valueOf(-1);
		this.startTimeType = StartTimeType.RaceStart;
		this.parameterSetLock = new Object();
		this.dataSourceLock = new Object();
		this.dataSource = null;
		this.extent = null;
		
		this.initialized = initialized;
		this.status = RaceStatusType.NONE;
		if (trackingStart != null) {
			setTrackingStartTime(trackingStart.getTime());
		}
		if (trackingEnd != null) {
			this.trackingEndTime = trackingEnd.getTime();
		}
		if (startTime != null) {
			this.raceStartTime = startTime.getTime();
		}
		if (expectedRaceStart != null) {
			this.expectedRaceStartTime = expectedRaceStart.getTime();
		}
		this.visibility = visbility;
		this.parametersURI = paramsURI;
	}
	
	/**
	 * Reads fields in exactly the order serialize(ByteBuffer) writes them after the superclass
	 * part. liveDelay, the URIs and the parameter set are not stored, so a deserialized race has
	 * liveDelay -1 and no parameter source until one is set. expectedRaceStartTime is rebuilt from
	 * the tracking start.
	 */
	public Race(ByteBuffer in)
	{
		super(in);
		
		this.initialized = true;
		this.raceCompetitors = new ArrayList();
		this.raceCompetitorsMap = new HashMap();
		this.competitors = new ArrayList();
		this.routes = new ArrayList();
		this.event = null;
		this.raceSerie = null;
		this.liveDelay = -1;
		this.liveDelayRace = Integer.valueOf(-1);
		this.startTimeType = StartTimeType.RaceStart;
		this.parameterSetLock = new Object();
		this.dataSourceLock = new Object();
		this.dataSource = null;
		this.extent = null;
		
		setTrackingStartTime(in.getLong());
		this.trackingEndTime = in.getLong();
		this.raceStartTime = in.getLong();
		this.raceEndTime = in.getLong();
		this.visibility = RaceVisibilityType.fromInteger(in.getInt());
		// Only a stored 1 means initialized; any other short reads as false.
		this.initialized = in.getShort() == 1;
		this.status = RaceStatusType.fromInteger(in.getInt());
		this.courseArea = SerializationHelper.getString(in);
		this.liveDelayRace = Integer.valueOf(in.getInt());
	}
	
	/**
	 * Passes the current -1 as the fallback for LiveDelaySecs. initialized keeps its field default
	 * of true.
	 */
	public Race(UUID uid, String name, IParameterSet parameterSet)
	{
		super(uid, name);
		
		this.raceCompetitors = new ArrayList();
		this.raceCompetitorsMap = new HashMap();
		this.competitors = new ArrayList();
		this.routes = new ArrayList();
		this.event = null;
		this.raceSerie = null;
		this.liveDelay = -1;
		this.liveDelayRace = Integer.valueOf(-1);
		this.startTimeType = StartTimeType.RaceStart;
		this.parameterSetLock = new Object();
		this.dataSourceLock = new Object();
		this.dataSource = null;
		this.extent = null;
		
		this.visibility = RaceVisibilityType.ONLINE;
		this.status = RaceStatusType.NONE;
		this.parameterSet = parameterSet;
		if (parameterSet != null) {
			this.liveDelay = parameterSet.getParameterInt(LIVE_DELAY_PARAMETER, this.liveDelay);
		}
	}
	
	public Race(UUID uid, String name)
	{
		this(uid, name, null);
	}
	
	/**
	 * Returns a snapshot copy, so callers can iterate while competitors are added or removed.
	 */
	public List<IRaceCompetitor> getRaceCompetitors()
	{
		synchronized (this.raceCompetitorsMap)
		{
			return new ArrayList(this.raceCompetitors);
		}
	}
	
	public IRaceCompetitor getRaceCompetitor(UUID uid)
	{
		synchronized (this.raceCompetitorsMap)
		{
			return this.raceCompetitorsMap.get(uid);
		}
	}
	
	public long getRaceStartTime()
	{
		return this.raceStartTime;
	}
	
	public long getRaceEndTime()
	{
		return this.raceEndTime;
	}
	
	public long getTrackingStartTime()
	{
		return !isInitialized() ? 0L : this.trackingStartTime;
	}
	
	public long getTrackingEndTime()
	{
		return !isInitialized() ? 0L : this.trackingEndTime;
	}
	
	public void setStartTime(long startTime)
	{
		this.raceStartTime = startTime;
	}
	
	public void setEndTime(long endTime)
	{
		this.raceEndTime = endTime;
	}
	
	/**
	 * Sets the expected race start to the tracking start truncated to UTC midnight. For example,
	 * 1000000000000 ms becomes 999993600000 ms. The method is final because constructors call it.
	 */
	public final void setTrackingStartTime(long time)
	{
		this.trackingStartTime = time;
		Calendar timeDateCalendar = new GregorianCalendar(TimeZone.getTimeZone(UTC));
		timeDateCalendar.setTimeInMillis(time);
		timeDateCalendar.set(Calendar.HOUR_OF_DAY, 0);
		timeDateCalendar.set(Calendar.MINUTE, 0);
		timeDateCalendar.set(Calendar.SECOND, 0);
		timeDateCalendar.set(Calendar.MILLISECOND, 0);
		this.expectedRaceStartTime = timeDateCalendar.getTimeInMillis();
	}
	
	public void setTrackingEndTime(long time)
	{
		this.trackingEndTime = time;
	}
	
	public boolean isInitialized()
	{
		return this.initialized;
	}
	
	public void setInitialized(boolean initialized)
	{
		this.initialized = initialized;
	}
	
	public long getExpectedRaceStartDate()
	{
		return this.expectedRaceStartTime;
	}
	
	public List<IRoute> getRoutes()
	{
		synchronized (this.routes)
		{
			return new ArrayList(this.routes);
		}
	}
	
	/**
	 * serialize allocates exactly this many bytes. It must therefore be at least the superclass
	 * size plus the four longs, three ints, one short and the course area written below.
	 */
	public int getSize()
	{
		return super.getSize() + 50 + SerializationHelper.getStringSize(this.courseArea);
	}
	
	public byte[] serialize()
	{
		ByteBuffer out = ByteBuffer.allocate(getSize());
		serialize(out);
		return out.array();
	}
	
	public void serialize(ByteBuffer out)
	{
		super.serialize(out);
		out.putLong(this.trackingStartTime);
		out.putLong(this.trackingEndTime);
		out.putLong(this.raceStartTime);
		out.putLong(this.raceEndTime);
		out.putInt(this.visibility.getValue());
		if (this.initialized) {
			out.putShort((short)1);
		} else {
			out.putShort((short)0);
		}
		out.putInt(this.status.getValue());
		SerializationHelper.putString(out, this.courseArea);
		out.putInt(this.liveDelayRace.intValue());
	}
	
	public RaceStatusType getStatus()
	{
		return this.status;
	}
	
	public void setStatus(RaceStatusType state)
	{
		this.status = state;
	}
	
	public RaceVisibilityType getVisibility()
	{
		return this.visibility;
	}
	
	public void setVisibility(RaceVisibilityType visibility)
	{
		this.visibility = visibility;
	}
	
	public void setEvent(Event element)
	{
		this.event = element;
		element.addRace(this);
	}
	
	public IEvent getEvent()
	{
		return this.event;
	}
	
	/**
	 * Orders by expected start day, then puts initialized races first, then orders by tracking
	 * start. For two races on the same day where this one is initialized and the other is not, the
	 * result is -1. An uninitialized race reports a tracking start of 0.
	 */
	public int compareTo(IRace anotherRace)
	{
		if (this.expectedRaceStartTime != anotherRace.getExpectedRaceStartDate()) {
			return Long.compare(this.expectedRaceStartTime, anotherRace.getExpectedRaceStartDate());
		}
		if ((!isInitialized()) && (anotherRace.isInitialized())) {
			return 1;
		}
		if ((isInitialized()) && (!anotherRace.isInitialized())) {
			return -1;
		}
		if (getTrackingStartTime() > anotherRace.getTrackingStartTime()) {
			return 1;
		}
		if (getTrackingStartTime() < anotherRace.getTrackingStartTime()) {
			return -1;
		}
		return 0;
	}
	
	public URI getParamsURI()
	{
		return this.parametersURI;
	}
	
	/**
	 * Dropping the cached set makes the next getParameterSet build a new one from the new URI. The
	 * cached live and stored URIs are kept.
	 */
	public void setParamsURI(URI value)
	{
		synchronized (this.parameterSetLock)
		{
			this.parametersURI = value;
			if (this.parameterSet != null) {
				this.parameterSet = null;
			}
		}
	}
	
	/**
	 * Merges element into this race. Competitors and routes are added, keeping existing ones and
	 * skipping duplicates. Event, parametersURI, parameterSet and liveDelay are taken only when
	 * element has them set, and metadata only when both sides have it.
	 */
	public void copy(Race element)
	{
		IEvent eventTmp = element.event;
		if (eventTmp != null) {
			this.event = eventTmp;
		}
		this.name = element.name;
		synchronized (this.parameterSetLock)
		{
			if (element.parametersURI != null) {
				this.parametersURI = element.parametersURI;
			}
			if (element.parameterSet != null) {
				this.parameterSet = element.parameterSet;
			}
		}
		synchronized (this.raceCompetitorsMap)
		{
			for (IRaceCompetitor raceCompetitor : element.raceCompetitors) {
				doAddRaceCompetitor(raceCompetitor);
			}
		}
		this.raceEndTime = element.raceEndTime;
		this.raceStartTime = element.raceStartTime;
		this.visibility = element.visibility;
		this.status = element.status;
		synchronized (this.routes)
		{
			for (IRoute route : element.routes) {
				doAddRoute(route);
			}
		}
		this.raceSerie = element.getRaceSerie();
		this.trackingEndTime = element.trackingEndTime;
		this.trackingStartTime = element.trackingStartTime;
		// Copied as is rather than recomputed, so an expected start that differs from the tracking
		// start's midnight carries over.
		this.expectedRaceStartTime = element.getExpectedRaceStartDate();
		this.initialized = element.initialized;
		if ((this.metadata != null) && (element.metadata != null)) {
			setMetadata(element.metadata.getText());
		}
		int liveDelayTmp = element.liveDelay;
		if (liveDelayTmp > -1) {
			this.liveDelay = liveDelayTmp;
		}
		this.courseArea = element.courseArea;
		this.liveDelayRace = element.liveDelayRace;
	}
	
	void addRoute(IRoute route)
	{
		synchronized (this.routes)
		{
			doAddRoute(route);
		}
	}
	
	/**
	 * The caller must hold the routes lock. Routes already present by equals are skipped, and each
	 * new one widens the extent.
	 */
	private void doAddRoute(IRoute route)
	{
		if (!this.routes.contains(route))
		{
			this.routes.add(route);
			updateExtent(route);
		}
	}
	
	public IExtent getExtent()
	{
		return this.extent;
	}
	
	private void updateExtent(IRoute route)
	{
		// Created lazily on the first route, so getExtent returns null for a race without routes.
		if (this.extent == null) {
			this.extent = new Extent();
		}
		this.extent.addExtent(route.getExtent());
	}
	
	public void addRaceCompetitor(IRaceCompetitor element)
	{
		synchronized (this.raceCompetitorsMap)
		{
			doAddRaceCompetitor(element);
		}
	}
	
	/**
	 * Looks up the existing race competitor by competitor id and copies element into it. Returns
	 * that instance, or null when none exists, and never adds a new one. Both objects must be
	 * RaceCompetitor.
	 */
	public IRaceCompetitor updateRaceCompetitor(IRaceCompetitor element)
	{
		IRaceCompetitor updatedObject = null;
		synchronized (this.raceCompetitorsMap)
		{
			RaceCompetitor actualRaceComp = (RaceCompetitor)this.raceCompetitorsMap.get(element.getCompetitor().getId());
			if (actualRaceComp != null)
			{
				actualRaceComp.copy((RaceCompetitor)element);
				updatedObject = actualRaceComp;
			}
		}
		return updatedObject;
	}
	
	/**
	 * The caller must hold the raceCompetitorsMap lock. A competitor id already present is
	 * ignored, so the first race competitor added for an id wins.
	 */
	private void doAddRaceCompetitor(IRaceCompetitor element)
	{
		if (!this.raceCompetitorsMap.containsKey(element.getCompetitor().getId()))
		{
			this.competitors.add(element.getCompetitor());
			this.raceCompetitors.add(element);
			this.raceCompetitorsMap.put(element.getCompetitor().getId(), element);
		}
	}
	
	public void removeAllCompetitors()
	{
		synchronized (this.raceCompetitorsMap)
		{
			this.competitors.clear();
			this.raceCompetitors.clear();
			this.raceCompetitorsMap.clear();
		}
	}
	
	public void deleteRaceCompetitor(UUID competitorId)
	{
		synchronized (this.raceCompetitorsMap)
		{
			IRaceCompetitor element = this.raceCompetitorsMap.get(competitorId);
			if (element != null)
			{
				this.raceCompetitorsMap.remove(competitorId);
				this.raceCompetitors.remove(element);
				this.competitors.remove(element.getCompetitor());
			}
		}
	}
	
	/**
	 * Reads stored-uri from the parameter set on the first call and caches it. While no parameter
	 * set or value exists it stays null and is retried on later calls.
	 */
	public URI getStoredURI()
	{
		synchronized (this.dataSourceLock)
		{
			if (this.storedUri == null)
			{
				IParameterSet parameterSet = getParameterSet();
				if (parameterSet != null) {
					this.storedUri = parameterSet.getParameterURI(STORED_URI);
				}
			}
		}
		return this.storedUri;
	}
	
	/**
	 * Builds the set from parametersURI on first use. An existing set that is not ready is
	 * reloaded; a timeout is only logged, so a not-ready set can still be returned. Returns null
	 * when neither a set nor a URI exists.
	 */
	public IParameterSet getParameterSet()
	{
		synchronized (this.parameterSetLock)
		{
			if ((this.parameterSet == null) && (this.parametersURI != null)) {
				this.parameterSet = UtilLocator.createParamerSet(this.parametersURI);
			} else if ((this.parameterSet != null) && (!this.parameterSet.isReady())) {
				try
				{
					this.parameterSet.reload();
				}
				catch (TimeOutException e)
				{
					LOGGER.error("Error retrieving parameters");
				}
			}
		}
		return this.parameterSet;
	}
	
	public URI getLiveURI()
	{
		synchronized (this.dataSourceLock)
		{
			if (this.liveUri == null)
			{
				IParameterSet parameterSet = getParameterSet();
				if (parameterSet != null) {
					this.liveUri = parameterSet.getParameterURI(LIVE_URI);
				}
			}
		}
		return this.liveUri;
	}
	
	public IRaceSerie getRaceSerie()
	{
		return this.raceSerie;
	}
	
	void setRaceSerie(RaceSerie raceSerie)
	{
		this.raceSerie = raceSerie;
		raceSerie.addRace(this);
	}
	
	public void reloadFromServer()
	  throws RaceLoadingException
	{
		// Both readers get the current parameter set. event must be an Event or null for the cast
		// to pass.
		EventFactory factory = (EventFactory)ModelLocator.getEventFactory();
		factory.readRaceInfo(getParameterSet(), this);
		factory.readParameters(getParameterSet(), (Event)this.event, this);
	}
	
	public IRoute getDefaultRoute()
	{
		// The first route added is the default. This reads the list without the routes lock.
		if (this.routes.size() > 0) {
			return this.routes.get(0);
		}
		return null;
	}
	
	public int getLiveDelay()
	{
		// The race value wins only when positive: 30 gives 30, while 0 or -1 falls back to
		// liveDelay.
		if ((this.liveDelayRace != null) && (this.liveDelayRace.intValue() > 0)) {
			return this.liveDelayRace.intValue();
		}
		return this.liveDelay;
	}
	
	public void setLiveDelay(int liveDelay)
	{
		this.liveDelay = liveDelay;
	}
	
	public void setLiveDelayRace(int liveDelay)
	{
		this.liveDelayRace = Integer.valueOf(liveDelay);
	}
	
	public StartTimeType getStartTimeType()
	{
		return this.startTimeType;
	}
	
	public void setDatasourceURIs(URI liveUri, URI storedUri, URI websocketsUri)
	{
		synchronized (this.dataSourceLock)
		{
			this.liveUri = liveUri;
			this.storedUri = storedUri;
			this.websocketsURI = websocketsUri;
			// Recomputes the data source from the new stored URI. When that URI is null,
			// getStoredURI consults the parameter set; if the result is still null, the previous
			// data source remains.
			intializeDataSource();
		}
	}
	
	public DataSource getDataSource()
	{
		synchronized (this.dataSourceLock)
		{
			if (this.dataSource == null) {
				intializeDataSource();
			}
			return this.dataSource;
		}
	}
	
	/**
	 * The caller must hold dataSourceLock. A stored URI ending in .mtb in any case, such as
	 * file:/r/race1.MTB, gives FILE_MTB, and any other URI gives DATASERVER_TCP. No URI leaves
	 * dataSource unchanged.
	 */
	private void intializeDataSource()
	{
		URI uri = getStoredURI();
		if (uri != null) {
			if (uri.toString().toUpperCase().endsWith(".MTB")) {
				this.dataSource = DataSource.FILE_MTB;
			} else {
				this.dataSource = DataSource.DATASERVER_TCP;
			}
		}
	}
	
	void setStartTimeType(StartTimeType value)
	{
		this.startTimeType = value;
	}
	
	public String getCourseArea()
	{
		return this.courseArea;
	}
	
	public void setCourseArea(String value)
	{
		this.courseArea = value;
	}
}

/*
 * Wraps a competitor record with race-time state: start and finish times, standing position,
 * display aliases, a GPS data set and an optional race competitor whose route and status it reads.
 * Name, short name and team return the alias when one is set and aliases are on, else they come
 * from the wrapped Competitor, and most other getters simply delegate to it. GPS reads fetch a
 * position from the data set and, for route sports on a path route, snap it onto the route by its
 * measure value while keeping speed, direction, timestamp and attachments. setGPSDataSet must be
 * called before any GPS read or stop, since those dereference the data set.
 */
package com.gallato.calculation.lib.impl.data;

import com.gallato.calculation.lib.api.SportType;
import com.gallato.calculation.lib.api.attachments.CompetitorAttachments;
import com.gallato.calculation.lib.api.attachments.PositionAttachments;
import com.gallato.calculation.lib.api.data.IGPSDataSet;
import com.gallato.calculation.lib.api.data.IMovingCompetitor;
import com.gallato.model.lib.api.ModelLocator;
import com.gallato.model.lib.api.attachment.IAttachmentKey;
import com.gallato.model.lib.api.data.IPosition;
import com.gallato.model.lib.api.data.IPositionFactory;
import com.gallato.model.lib.api.event.ICompetitor;
import com.gallato.model.lib.api.event.ICompetitorClass;
import com.gallato.model.lib.api.event.IRaceCompetitor;
import com.gallato.model.lib.api.event.ITeam;
import com.gallato.model.lib.api.event.RaceCompetitorStatusType;
import com.gallato.model.lib.api.metadata.IMetadata;
import com.gallato.model.lib.api.route.IPathRoute;
import com.gallato.model.lib.api.route.IRoute;
import com.gallato.model.lib.api.spatial.ICoordinate;
import com.gallato.model.lib.impl.event.Competitor;
import com.gallato.util.lib.api.image.IColor;
import com.gallato.util.lib.api.image.IImage;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class MovingCompetitor implements IMovingCompetitor
{
	/**
	 * Shared by all instances and used only to build snapped positions in prepareGPSPos.
	 */
	private static final IPositionFactory POSITION_FACTORY = ModelLocator.getPositionFactory();
		
	private IRaceCompetitor raceCompetitor = null;
	private long startTime = 0;
	private long finishTime = 0;
	protected boolean showCompIcon = false;
	private int standingPos = 0;
	private String shortAlias = null;
	private String nameAlias = null;
	private String teamAlias = null;
	private boolean useAliases = true;
	/**
	 * When true, prepareGPSPos hands back raw positions without snapping them to the route.
	 */
	public boolean loadNotSnappedPositions = false;
	protected IGPSDataSet gpsDataSet = null;
	/**
	 * Returned by reference from getUnknownProperties, so callers read and change this map
	 * directly.
	 */
	private final Map<String, Object> unknownProperties = new HashMap<String, Object>();
	
	/**
	 * Held as the concrete Competitor so update can call copy on it; passing any other ICompetitor
	 * implementation to the constructor throws ClassCastException.
	 */
	private Competitor competitor = null; 	

    public MovingCompetitor(final ICompetitor competitor)
    {
    	this.competitor = (Competitor)competitor;
    }

    public MovingCompetitor()
    {
        // Starts from an empty competitor whose four constructor arguments are all null.
        this(new Competitor(null, null, null, null));
    }
	
	/**
	 * With a team alias and aliases on, a new Team is built on every call, with both its name and
	 * nameShort set to the alias, so two calls never return the same object.
	 */
	public ITeam getTeam() {
		if(teamAlias != null && useAliases) {
	    	Team team = new Team();
			team.setName(team.nameShort = teamAlias);
			return team;
		}
		return competitor.getTeam();
	}

	public void setTeam(ITeam team) {
		this.competitor.setTeam(team);	
	}
	
    public String getShortAlias() {
		return shortAlias;
	}

	public void setShortAlias(String shortAlias) {
		this.shortAlias = shortAlias;
	}

	public String getNameAlias() {
		return nameAlias;
	}

	public void setNameAlias(String nameAlias) {
		this.nameAlias = nameAlias;
	}

	public String getTeamAlias() {
		return teamAlias;
	}

	public void setTeamAlias(String teamAlias) {
		this.teamAlias = teamAlias;
	}

	public IRoute getRoute()
    {
        return raceCompetitor == null ? null : raceCompetitor.getRoute();
    }
		
	/**
	 * A status time that is nonzero and at or after currentTime is not yet in effect, so the
	 * competitor still reads as RACING; e.g. status time 5000 gives RACING at 4000 and the stored
	 * status at 6000.
	 */
	public RaceCompetitorStatusType getStatus(final long currentTime)
	{
		if(raceCompetitor == null)
			return RaceCompetitorStatusType.RACING;
		else if(raceCompetitor.getStatusTime() != 0 && raceCompetitor.getStatusTime() >= currentTime)
			return RaceCompetitorStatusType.RACING;
		else
			return raceCompetitor.getStatus();
	}
	
    public String getName()
    {
        return nameAlias != null && useAliases ? nameAlias : competitor.getName();
    }

    public long getStartTime()
    {
        return startTime;
    }
    
    public void setStartTime(long startTime)
    {
    	this.startTime = startTime;
    }
   
    // sources 1 and 2 are already clock times, source 3 is relative to the replay start
    public long getClockTimeFromTimeVal(int timeValSource, long timeVal)
    {
    	if(timeValSource == 1) return timeVal;
    	// E.g. a timeVal of 1500 with a replay start of 100000 gives clock time 101500.
    	if(timeValSource == 3) return timeVal + CompetitorAttachments.getStartTimeForReplay(this);
    	if(timeValSource == 2) return timeVal;
    	
    	return 0;
    }
    
    public int getStandingPos() {
    	return standingPos;
    }
    
    public void setStandingPos(int p) {
    	standingPos = p;
    }
    
    public IGPSDataSet getGPSDataSet() {
    	return gpsDataSet;
    }
    
    public void setGPSDataSet(IGPSDataSet dataSet) {
    	this.gpsDataSet = dataSet;
    }
    
    /**
     * Returns pos unchanged when it is null, there is no route, the route is not a path route, the
     * sport is not a route sport, or unsnapped loading is on.
     */
    private IPosition prepareGPSPos(IPosition pos)
    {
    	if(pos == null || getRoute() == null || (!(getRoute() instanceof IPathRoute)) 
    			|| CompetitorAttachments.getSportType(this) != SportType.ROUTE_SPORT.getValue() || loadNotSnappedPositions)
    		return pos;
    	
    	final IPathRoute route = (IPathRoute)getRoute();
    	// The route is searched by the position's measure value; if it finds no point there, the
    	// original position is kept.
    	ICoordinate newPos = route.locateAlong(pos.getM());
    	if(newPos == null) return pos;
    			
    	// snap the position onto the route, carrying over the original position's attachments
    	IPosition snappedPos = POSITION_FACTORY.createPosition(newPos.getX(), newPos.getY(), newPos.getZ(), pos.getSpeed(), pos.getDirection(), newPos.getM(), pos.getTimestamp());
    	// The projection comes from the GPS data set, so a data set must be present whenever
    	// snapping happens.
    	PositionAttachments.setProjectedPosition(snappedPos, gpsDataSet.getMapProj());
    	PositionAttachments.setSpeedAvg(snappedPos, PositionAttachments.getSpeedAvg(pos));
    	snappedPos.setAttachment(PositionAttachments.PREV_POSITION_KEY, PositionAttachments.getPrevPosition(pos));
    	snappedPos.setAttachment(PositionAttachments.NEXT_POSITION_KEY, PositionAttachments.getNextPosition(pos));
    	snappedPos.setAttachment(PositionAttachments.CONNECT_PREV_POSITION_KEY, PositionAttachments.getConnectPrevPosition(pos));
    	snappedPos.setAttachment(PositionAttachments.CONNECT_NEXT_POSITION_KEY, PositionAttachments.getConnectNextPosition(pos));
    	snappedPos.setAttachment(PositionAttachments.INTERPOLATED, PositionAttachments.isInterpolated(pos));
    	
    	return snappedPos;
    }
    
    /**
     * Each of the three GPS reads passes through prepareGPSPos, so snapping rules are the same for
     * all of them and a new snapped object is built per call.
     */
    public IPosition getCurrentGPS()
    {
    	IPosition pos = gpsDataSet.getCurrentPos();
    	return prepareGPSPos(pos);
    }
    
    public IPosition getCurrentGPS(long playback)
    {
    	IPosition pos = gpsDataSet.getCurrentPos(playback);
    	return prepareGPSPos(pos);
    }
    
    public IPosition getGPS(long playback)
    {
    	IPosition pos = gpsDataSet.getPos(playback);
    	return prepareGPSPos(pos);
    }

    /**
     * Throws NullPointerException when no competitor class has been set.
     */
    public String getClassUUID()
    {
    	return getCompetitorClass().getId().toString();
    }
    
    public String toString()
    {
    	return getName();
    }

	public long getFinishTime() {
		return finishTime;
	}

	public void setFinishTime(long finishTime) {
		this.finishTime = finishTime;
	}	
	
	/**
	 * Switches alias use for getName, getShortName and getTeam without clearing the stored
	 * aliases.
	 */
	public void setUseAlias(boolean useAlias) {
		this.useAliases = useAlias;
	}

	public String getShortName() {
		return shortAlias != null && useAliases ? shortAlias : competitor.getShortName();
	}
	
	public Map<String, Object> getUnknownProperties() {
	    return unknownProperties;
	}
	
	/**
	 * Copies into the existing wrapped instance rather than replacing it, and shares this object's
	 * lock with getCompetitorClass; the argument must be a concrete Competitor or the cast throws.
	 */
	public synchronized void update(ICompetitor competitor, ICompetitorClass competitorClass) {
		this.competitor.copy((Competitor)competitor);
		this.competitor.setCompetitorClass(competitorClass);
	}
		
	public synchronized ICompetitorClass getCompetitorClass() {
		return competitor.getCompetitorClass();
	}		
	
	/**
	 * Null is allowed: getRoute then returns null and getStatus always reports RACING.
	 */
	public void setRaceCompetitor(IRaceCompetitor competitor) {
		this.raceCompetitor = competitor;
	}
	
	public String getFirstName()
	{
		return competitor.getFirstName();
	}
	
	public String getLastName()
	{
		return competitor.getLastName();
	}

	public String getDescription()
	{
		return competitor.getDescription();
	}

	public String getNationality()
	{
		return competitor.getNationality();
	}

	public IColor getColor()
	{
		return competitor.getColor();
	}

	public IImage getPicture()
	{
		return competitor.getPicture();
	}

	public IImage getIcon()
	{
		return competitor.getIcon();
	}

	public float getHandicapToT()
	{
		return competitor.getHandicapToT();
	}

	public float getHandicapToD()
	{
		return competitor.getHandicapToD();
	}

	public boolean isFavourite()
	{
		return competitor.isFavourite();
	}

	public boolean isNonCompeting()
	{
		return competitor.isNonCompeting();
	}

	public UUID getId()
	{
		return competitor.getId();
	}
	
	public <T> T getAttachment(IAttachmentKey key)
	{
		return competitor.getAttachment(key);
	}

	public void setAttachment(IAttachmentKey key, Object data)
	{
		competitor.setAttachment(key, data);
	}

	public IMetadata getMetadata()
	{
		return competitor.getMetadata();
	}
	
	public Object getProperty(String name)
	{
		return competitor.getProperty(name);
	}

	public void serialize(ByteBuffer bufferRef)
	{
		competitor.serialize(bufferRef);
	}

	public int getSize()
	{
		return competitor.getSize();
	}
	public void setLoadNotSnappedPositions(boolean loadNotSnappedPositions) {
		this.loadNotSnappedPositions = loadNotSnappedPositions;
	}
	
	/**
	 * After this, any GPS read throws NullPointerException, and so does a second call to stop.
	 */
	public void stop() {
		gpsDataSet.clean();
		gpsDataSet = null;
	}
}

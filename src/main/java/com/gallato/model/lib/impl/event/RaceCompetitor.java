/*
 * Tracks one competitor's part in a race: the race, the chosen route, start time, current status
 * with its time, official rank and finish time, plus free-form metadata. A record is built in code
 * from a competitor and race, or read back from a ByteBuffer. serialize writes the competitor,
 * race id, route id, start time, status code, status time, rank, finish time and metadata in that
 * order, and the ByteBuffer constructor reads them back in exactly the same order. The race and
 * route are then looked up on the given event by their ids.
 */
package com.gallato.model.lib.impl.event;

import com.gallato.model.lib.api.event.ICompetitor;
import com.gallato.model.lib.api.event.IEvent;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.model.lib.api.event.IRaceCompetitor;
import com.gallato.model.lib.api.event.RaceCompetitorStatusType;
import com.gallato.model.lib.api.metadata.IMetadata;
import com.gallato.model.lib.api.route.IRoute;
import com.gallato.model.lib.impl.metadata.DefaultMetadata;
import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.UUID;

public class RaceCompetitor implements IRaceCompetitor 
{

	private final ICompetitor competitor;
	
	private final IRace race;
	
	private IRoute route;
	
	private long startTime;
	
	private RaceCompetitorStatusType status;
	
	private long statusTime;
	
	private DefaultMetadata metadata;
	
	private int officialRank;
	
	private long officialFinishTime;
	
	/**
	 * New competitors start as RACING with status time 0. Start time, rank and finish time stay 0
	 * until set.
	 */
	public RaceCompetitor(ICompetitor competitor, IRace race, IRoute route, String txt) 
	{
		this.competitor = competitor;
		this.race = race;
		this.route = route;
		this.metadata = new DefaultMetadata(txt);
		status = RaceCompetitorStatusType.RACING;
		statusTime = 0;
	}

	public RaceCompetitor(ICompetitor competitor, long startTime, IRace race, IRoute route) 
	{
		this.competitor = competitor;
		this.route = route;
		this.race = race;
		this.startTime = startTime;
		status = RaceCompetitorStatusType.RACING;
		statusTime = 0;
		this.metadata = new DefaultMetadata("");
	}

	/**
	 * Field reads must stay in step with serialize. The ids are read first, and race and route are
	 * resolved through the event only after all fixed-width fields are consumed.
	 */
	public RaceCompetitor(ByteBuffer buffer, IEvent event) 
	{
		competitor = new Competitor(buffer);
		UUID raceId = SerializationHelper.getUUID(buffer);
		UUID routeId = SerializationHelper.getUUID(buffer);
		startTime = buffer.getLong();
		status = RaceCompetitorStatusType.fromInteger(buffer.getInt());
		statusTime = buffer.getLong();
		officialRank = buffer.getInt();
		officialFinishTime = buffer.getLong();
		race = event.getRace(raceId);
		route = event.getRoute(routeId);
		metadata = new DefaultMetadata(buffer);
	}

	@Override
	public ICompetitor getCompetitor() 
	{
		return competitor;
	}

	@Override
	public IRoute getRoute() 
	{
		return route;
	}
	
	public void setRoute(IRoute route) 
	{
		this.route = route;		
	}
	
	@Override
	public long getStartTime() 
	{
		return startTime;
	}
	
	public void setStartTime(long startTime) 
	{
		this.startTime = startTime;
	}

	@Override
	public String toString() 
	{
		StringBuilder sb = new StringBuilder();
		sb.append(competitor.toString());
		if (route != null) 
		{
			sb.append(" - "); //$NON-NLS-1$
			sb.append(route.toString());			
		}
		return sb.toString();
	}

	/**
	 * Takes only the start time, status and status time from the other record. Route, rank, finish
	 * time and metadata are kept.
	 */
	public void copy(RaceCompetitor other) 
	{
		this.startTime = other.startTime;
		this.statusTime = other.statusTime;
		this.status = other.status;
	}

	@Override
	public int getSize() 
	{		
		// race and route ids, times, status and rank
		return competitor.getSize() + 64 + metadata.getSize();
	}

	@Override
	public void serialize(ByteBuffer buffer) 
	{
		// Both race and route must be set, since their ids are written unconditionally.
		competitor.serialize(buffer);
		SerializationHelper.putUUID(buffer, race.getId());
		SerializationHelper.putUUID(buffer, route.getId());
		buffer.putLong(startTime);
		buffer.putInt(status.getValue());
		buffer.putLong(statusTime);
		buffer.putInt(officialRank);
		buffer.putLong(officialFinishTime);
		metadata.serialize(buffer);		
	}

	@Override
	public IRace getRace() 
	{
		return race;
	}

	@Override
	public IMetadata getMetadata() 
	{
		return metadata;
	}
	
	public void setMetadata(String strMetadata) 
	{
		metadata.setMetadata(strMetadata);		
	}

	@Override
	public Object getProperty(String name) 
	{
		return metadata.getProperty(name);
	}

	@Override
	public RaceCompetitorStatusType getStatus() 
	{
		return status;
	}
	
	public void setStatus(RaceCompetitorStatusType status) 
	{
		this.status = status;
	}

	@Override
	public long getStatusTime() 
	{
		return statusTime;
	}
	
	public void setStatusTime(Date statusTime) 
	{
		// A null date is stored as 0, the same value a new record starts with.
		this.statusTime = (statusTime == null) ? 0 : statusTime.getTime();
	}
	
	public void setStatusTime(long statusTime) 
	{
		this.statusTime = statusTime;
	}

	@Override
	public int getOfficialRank() 
	{
		return officialRank;
	}
	
	public void setOfficialRank(Integer officialRank) 
	{
		// A null rank is stored as 0.
		this.officialRank = (officialRank == null) ? 0 : officialRank.intValue();
	}
	
	@Override
	public long getOfficialFinishTime() 
	{
		return officialFinishTime;
	}
	
	public void setOfficialFinishTime(Date officialFinishTime) 
	{
		// A null finish date is stored as 0.
		this.officialFinishTime = (officialFinishTime == null) ? 0 : officialFinishTime.getTime();
	}
	
	public void setOfficialFinishTime(long officialFinishTime) 
	{
		this.officialFinishTime = officialFinishTime;
	}
}

/*
 * Holds a named series of races with no duplicate entries, each compared by equals. Every read and
 * write of the list synchronizes on the list itself. getRaces hands out a snapshot copy, so
 * callers can iterate without holding the lock.
 */
package com.gallato.model.lib.impl.event;

import com.gallato.model.lib.api.event.IRace;
import com.gallato.model.lib.api.event.IRaceSerie;
import com.gallato.model.lib.impl.AbstractNamed;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class RaceSerie extends AbstractNamed implements IRaceSerie 
{
	private List<IRace> races;

	/**
	 * Only the inherited named data comes from the buffer. The race list always starts empty.
	 */
	public RaceSerie(ByteBuffer buffer) 
	{
		super(buffer);
		races = new ArrayList<IRace>();
	}

	public RaceSerie(UUID id, String name) 
	{
		super(id, name);
		races = new ArrayList<IRace>();
	}

	@Override
	public List<IRace> getRaces() 
	{		
		synchronized (races)
		{
			return new ArrayList<IRace>(races);
		}
	}

	/**
	 * Merges the other series' races into this one, skipping any already present. Only this
	 * series' list is locked while the other's list is read.
	 */
	void copy(RaceSerie other) 
	{		
		synchronized (races)
		{
			for (IRace race : other.races) 
			{
				doAddRace(race);
			}
		}
	}

	void addRace(IRace race) 
	{
		synchronized (races)
		{
			doAddRace(race);
		}
	}

	private void doAddRace(IRace race) 
	{
		if (!races.contains(race)) 
		{
			races.add(race);
		}
	}

}

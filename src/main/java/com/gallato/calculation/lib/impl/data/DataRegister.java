package com.gallato.calculation.lib.impl.data;

import com.gallato.calculation.lib.api.IConfigHandler;
import com.gallato.calculation.lib.api.IMessageHandler;
import com.gallato.calculation.lib.api.data.IGPSDataHandler;
import com.gallato.model.lib.api.data.IPosition;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * A service to register for different matching types of handlers. New GPS
 * positions are forwarded to all handlers registered for GPS data.
 */
public class DataRegister implements IGPSDataHandler, IConfigHandler, IMessageHandler
{
	/**
	 * When registering for configs, indicate that only the initial config from
	 * the server should be propagated.
	 */
	public static final int CONFIG_INITIAL = 1;
	/**
	 * When registering for configs, indicate that only updates, not the initial
	 * config, should be propagated.
	 */
	public static final int CONFIG_UPDATES = 2;
	/**
	 * When registering for configs, indicate that both the initial config and
	 * any updates afterwards should be propagated.
	 */
	public static final int CONFIG_ALL = CONFIG_INITIAL | CONFIG_UPDATES;

	/**
	 * newCompetitorPos iterates this list directly. Registering or unregistering from inside a
	 * handler during dispatch throws ConcurrentModificationException.
	 */
	private final List<IGPSDataHandler> registeredForGPSData;

	public DataRegister(CompetitorMap map)
	{
		registeredForGPSData = new LinkedList<IGPSDataHandler>();
		// The competitor map is registered first, so it receives each position before any later
		// handler.
		registerForGPSData(map);
	}
	
	/**
	 * Register for GPS data.
	 * 
	 * @param handler
	 *            The <code>IGPSDataHandler</code> wanting to be updated with new GPS positions.
	 */
	public void registerForGPSData(IGPSDataHandler handler)
	{
		registeredForGPSData.add(handler);
	}
	
	/**
	 * Removes the listener from GPS data
	 * 
	 * @param handler
	 *            The <code>IGPSDataHandler</code>
	 */
	public void unregisterForGPSData(IGPSDataHandler handler)
	{
		// Removes only the first matching entry. A handler registered twice stays registered once.
		registeredForGPSData.remove(handler);
	}

	/**
	 * Not implemented; does nothing.
	 */
	public void registerForConfigs(IConfigHandler handler, int configMode)
	{
	}

	/**
	 * Not implemented; does nothing.
	 */
	public void registerForMessages(IMessageHandler handler)
	{
	}

	/**
	 * Not implemented; does nothing.
	 */
	public void unregisterForConfigs(IConfigHandler handler)
	{
	}

	/**
	 * Not implemented; does nothing.
	 */
	public void unregisterForMessages(IMessageHandler handler)
	{
	}

	/**
	 * Handles a new GPS position for the competitor with id competitorId.
	 */
	@Override
	public void newCompetitorPos(UUID competitorId, long timestamp, IPosition pos, double distance)
	{
		double lon = pos.getLongitude();
		double lat = pos.getLatitude();
		// Positions are dropped when the timestamp is not positive or when they lie exactly at
		// 0,0. pos must be non-null.
		if (timestamp > 0 && (lon != 0 || lat != 0)) // 0, 0 positions are not useful
		{
			for (IGPSDataHandler handler : registeredForGPSData)
			{
				handler.newCompetitorPos(competitorId, timestamp, pos, distance);
			}
		}
	}

	/**
	 * Not implemented; does nothing.
	 */
	@Override
	public void newConfigs()
	{
	}

	/**
	 * Not implemented; does nothing.
	 */
	@Override
	public void newMessages(String s)
	{
	}
}

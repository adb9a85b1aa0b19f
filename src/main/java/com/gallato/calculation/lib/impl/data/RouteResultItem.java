/*
 * A route-race result entry that tracks remaining distance to the last control and orders itself
 * against other entries. Each time change recomputes the distance from the competitor's GPS
 * position at that time. compareTo puts finished competitors first by elapsed time, then the rest
 * by measure along the route, then by name. The competitor's route is cast to IControlRoute, so a
 * route of any other kind throws ClassCastException.
 */
package com.gallato.calculation.lib.impl.data;

import com.gallato.calculation.lib.api.data.IMovingCompetitor;
import com.gallato.calculation.lib.api.data.IResultItem;
import com.gallato.calculation.lib.api.data.IResultList;
import com.gallato.calculation.lib.api.data.IRouteResultItem;
import com.gallato.model.lib.api.data.IPosition;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.model.lib.api.route.IControlRoute;
import com.gallato.model.lib.api.route.IRoute;

import java.util.Date;

public class RouteResultItem extends AbstractResultItem implements IRouteResultItem
{
	public RouteResultItem(IMovingCompetitor competitor, IResultList res, IRace race, IRoute route)
	{
		super(competitor, res, race, route);
		// Until the first time change computes it, the distance reads as the largest double.
		distToFinish = Double.MAX_VALUE;
	}

	protected void timeChanged(int type, Date date, Date oldTime)
	{
		// The date is dereferenced, so a null date throws NullPointerException.
		calculateDistToFinish(date.getTime());
	}
	
	private void calculateDistToFinish(long currentTime)
	{
		if(!hasValidRoute())
			return;

		IPosition pos = competitor.getCurrentGPS(currentTime);
	
		if(pos == null) return;
		
		final long posTimestamp = pos.getTimestamp();
		// A position at or after the finish time counts as finished. A timestamp or a finish time
		// of 0 is not taken as a finish.
		if((posTimestamp > 0) && (competitor.getFinishTime() > 0) && (competitor.getFinishTime() <= posTimestamp))
		{
			distToFinish = 0.0;
		} 
		else
		{
			final IControlRoute controlRoute = (IControlRoute)competitor.getRoute();
			final int lastIndex = controlRoute.getControls().size() - 1;
			// The finish is taken as the measure of the first control point of the last control;
			// e.g. a finish at 12000 and a position at 9500 give 2500, and a position past 12000
			// is clamped to 0.
			distToFinish = controlRoute.getControls().get(lastIndex).getControlPoints().get(0).getPosition().getM() - pos.getM();
			if(distToFinish < 0)
				distToFinish = 0.0;
		}
	}
	
	private boolean hasValidRoute()
	{
		final IControlRoute controlRoute = (IControlRoute)competitor.getRoute();
		
		return 	controlRoute != null
			&&
				controlRoute.getControls() != null
			&& 	!controlRoute.getControls().isEmpty();
	}

	// finished competitors rank by elapsed time and ahead of unfinished ones; the rest by distance along the route
	public int compareTo(RouteResultItem rrItem)
	{
		if(competitor.getId().equals(rrItem.getCompetitor().getId())) return 0;
		
		long rcFinish = 0;
		// A competitor counts as finished here only when the finish time is strictly before the
		// current GPS timestamp; e.g. start 2000, finish 10000 and GPS at 12000 give an elapsed
		// time of 8000.
		if(competitor.getFinishTime() != 0 && competitor.getCurrentGPS() != null)
			if(competitor.getFinishTime() < competitor.getCurrentGPS().getTimestamp())
				rcFinish = competitor.getFinishTime() - competitor.getStartTime();		
		
		long rItemFinish = 0;
		if(rrItem.getFinishTime() != 0 && rrItem.getCurrentPosition() != null)
			if(rrItem.getFinishTime() < rrItem.getCurrentPosition().getTimestamp())
				rItemFinish = rrItem.getFinishTime() - rrItem.getStartTime();

		// When both have finished, the shorter elapsed time ranks first.
		if(rItemFinish != 0 && rcFinish != 0) {
			if(rcFinish > rItemFinish) {
				return 1;
			} else if(rcFinish < rItemFinish) {
				return -1;
			} else {
				return 0;
			}
		}

		// When only one has finished, the finished one ranks ahead.
		if(rcFinish == 0 && rItemFinish != 0) {
				return 1;
		} else if(rcFinish != 0 && rItemFinish == 0) {
				return -1;
		}

		// Unfinished entries with no GPS position sort after those that have one.
		if(competitor.getCurrentGPS() == null && rrItem.getCurrentPosition() == null)
			return 0;
		if(competitor.getCurrentGPS() == null)
			return 1;
		if(rrItem.competitor.getCurrentGPS() == null) 
			return -1;
				
        // The larger measure is further along the route and ranks first; equal measures fall back
        // to name order.
        if (competitor.getCurrentGPS().getM() > rrItem.getCurrentPosition().getM()) return -1;
        if (competitor.getCurrentGPS().getM() < rrItem.getCurrentPosition().getM()) return 1;
        return competitor.getName().compareTo(rrItem.getCompetitor().getName());
	}

	public int compareTo(IResultItem that)
	{
		if(that instanceof RouteResultItem)
		{
			return compareTo((RouteResultItem)that);
		}
		
		// Entries of any other type compare as equal.
		return 0;
	}

	/**
	 * Gives the route distance from control i to control i+1 using their first control points;
	 * e.g. controls at measures 0, 4000 and 9000 give 5000 for i = 1, and NaN for i = 2 because no
	 * next control exists.
	 */
	public double getLegDist(int i)
	{
		final IControlRoute controlRoute = (IControlRoute)competitor.getRoute();
		if(controlRoute == null || controlRoute.getControls() == null || i + 1 >= controlRoute.getControls().size())
			return Double.NaN;
		
		return controlRoute.getControls().get(i+1).getControlPoints().get(0).getPosition().getM() - 
			   controlRoute.getControls().get(i).getControlPoints().get(0).getPosition().getM();
	}

	public Double getDistToFinish() {
		// A null distance is reported as the largest double, like one never computed.
		return distToFinish == null ? Double.MAX_VALUE : distToFinish;
	}
}

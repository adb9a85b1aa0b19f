/*
 * Keeps one competitor's race state for a result list: standing number, control passings matched
 * against the route, index of the latest passed control, elapsed time and race status.
 * routeChanged and setControlsPassed both rebuild the passings through verifyMarksPassed, which
 * remembers both inputs so that either one can change alone. timeChanged then converts a timer
 * value to clock time, finds how many controls were passed by then, updates elapsed time and calls
 * the subclass hook. Start, finish and position data live on the competitor object, not here;
 * subclasses supply distance to finish and the per-time hook.
 */
package com.gallato.calculation.lib.impl.data;

import com.gallato.calculation.lib.api.attachments.PositionAttachments;
import com.gallato.calculation.lib.api.data.IControlPassingData;
import com.gallato.calculation.lib.api.data.IMovingCompetitor;
import com.gallato.calculation.lib.api.data.IMovingControl;
import com.gallato.calculation.lib.api.data.IResultItem;
import com.gallato.calculation.lib.api.data.IResultList;
import com.gallato.calculation.lib.api.data.group.IGroup;
import com.gallato.model.lib.api.data.IPosition;
import com.gallato.model.lib.api.event.ICompetitor;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.model.lib.api.event.RaceCompetitorStatusType;
import com.gallato.model.lib.api.event.StartTimeType;
import com.gallato.model.lib.api.route.IRoute;
import com.gallato.util.lib.api.Pair;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * The base class for objects placed in AbstractResultList. This keeps track of the actual data for a participant in a race.
 */
public abstract class AbstractResultItem implements IResultItem
{

    /**
     * The race participant this item reports on; start, finish, position and status values are
     * read from and written to it rather than stored here.
     */
    protected final IMovingCompetitor competitor;
    protected IResultList resultList;

    protected IGroup group;

    private long elapsedTime;

    /**
     * Standing number; the result list's setRank gives tied items the same value and unranked
     * items Integer.MAX_VALUE.
     */
    protected int numberInResult;

    /**
     * Index into controlPassings of the last control passed at the most recent timeChanged time;
     * -1 means none passed yet.
     */
    protected int latestControlIndex;
    /**
     * The last route and passed-marks lists are remembered so that when only one of them changes,
     * the passings can be rebuilt with the other.
     */
    protected List<IMovingControl> latestRoute = null;
    protected List<Pair<IMovingControl,Date>> latestMarksPassed = null;
    protected Double distToFinish;

    /**
     * One entry per route control in route order, or null until a route and a non-empty list of
     * passed marks are both known.
     */
    protected List<IControlPassingData> controlPassings;
    protected IRace race;
    protected IRoute route;

    /**
     * Stays RACING until updateRaceStatus reads a status from the competitor.
     */
    private RaceCompetitorStatusType raceStatus = RaceCompetitorStatusType.RACING;

    /**
     * Throws ClassCastException unless c implements IMovingCompetitor. distToFinish starts as NaN
     * and latestControlIndex as -1, the values meaning no data yet.
     */
    public AbstractResultItem(ICompetitor c, IResultList resultList, IRace race, IRoute route)
    {
        this.controlPassings = null;
        this.latestControlIndex = -1;
        this.distToFinish = Double.NaN;
        this.competitor = (IMovingCompetitor) c;
        this.resultList = resultList;
        this.race = race;
        this.route = route;
        this.elapsedTime = 0;
    }

    /**
     * Gets the number this competitor has in the result list. 1=competitor is first in standing
     */
    @Override
    public int getStandingNo()
    {
        return numberInResult;
    }

    @Override
    public void setStandingNo(int no)
    {
        // The standing is also pushed to the competitor, which must be a MovingCompetitor or this
        // cast fails.
        numberInResult = no;
        ((MovingCompetitor) competitor).setStandingPos(numberInResult);
    }


    /**
     * Gets the current position.
     *
     * @return The current position of the competitor.
     */
    @Override
    public IPosition getCurrentPosition()
    {
        return competitor.getCurrentGPS();
    }

    /**
     * @param time The time, in milliseconds after epoch, the position represents.
     * @return The position of the competitor at time time.
     */
    @Override
    public IPosition getPosition(long time)
    {
        return competitor.getCurrentGPS(time);
    }

    /**
     * @return The total time the competitor has used during the race. Long.MAX_VALUE if not finished, or no start time is set.
     */
    @Override
    public long getTotalTime()
    {
        // A finish or start time that is zero or negative counts as unset. Example: start 2000 and
        // finish 5000 give 3000; finish 0 gives Long.MAX_VALUE.
        long finishTime = getFinishTime();
        if (finishTime <= 0)
        {
            return Long.MAX_VALUE;
        }
        long startTime = getStartTime();
        if (startTime <= 0)
        {
            return Long.MAX_VALUE;
        }
        return finishTime - startTime;
    }

    /**
     * @return The start time for the competitor represented by this item.
     */
    @Override
    public long getStartTime()
    {
        return competitor.getStartTime();
    }

    /**
     * @return The finish time for the competitor represented by this item.
     */
    @Override
    public long getFinishTime()
    {
        return competitor.getFinishTime();
    }


    @Override
    public void setStartTime(long startTime)
    {
        competitor.setStartTime(startTime);
    }
    
    @Override
    public void setFinishTime(long finishTime)
    {
        competitor.setFinishTime(finishTime);
    }

    @Override
    public IResultList getResultList()
    {
        return resultList;
    }

    /**
     * @return The distance to finish.
     */
    @Override
    public abstract Double getDistToFinish();

    @Override
    public IMovingCompetitor getCompetitor()
    {
        return competitor;
    }

    /**
     * Rebuilds the passings against the new route, using the marks last given to
     * setControlsPassed.
     */
    public synchronized void routeChanged(List<IMovingControl> newRoute)
    {
        this.verifyMarksPassed(newRoute,latestMarksPassed);
    }

    /**
     * Rebuilds the passings from the new marks against the route last given to routeChanged; until
     * a route has been given, the passings stay null.
     */
    @Override
    public synchronized void setControlsPassed(List<Pair<IMovingControl,Date>> marksPassed)
    {
        this.verifyMarksPassed(latestRoute,marksPassed);
    }

    @Override
    public List<IControlPassingData> getControlsPassed()
    {
        return controlPassings;
    }

    /**
     * Matches the passed marks against the route, creating one passing entry per control in the route.
     * Controls with no matching pass get a null passing time.
     */
    private synchronized void verifyMarksPassed(List<IMovingControl> latestRoute, List<Pair<IMovingControl,Date>> latestMarksPassed)
    {
        // Both lists are stored first, so a null or empty argument clears the passings and is also
        // remembered for the next call.
        this.latestRoute = latestRoute;
        this.latestMarksPassed = latestMarksPassed;
        List<IControlPassingData> passings = null;
        if (this.latestRoute != null && this.latestMarksPassed != null && !this.latestMarksPassed.isEmpty())
        {
            passings = new ArrayList<IControlPassingData>(this.latestMarksPassed.size());
            // the search for each control continues where the previous control was found
            Iterator<Pair<IMovingControl,Date>> it = this.latestMarksPassed.iterator();
            // Because one iterator is shared, a control with no match exhausts it and every later
            // control also gets null. Example: route A, B, C with passes A@1, C@3, B@5 gives A@1,
            // B@5 and C null, since C@3 was skipped while searching for B. A control repeated in
            // the route takes successive passes: A, A with A@1, A@4 gives 1 then 4.
            for (IMovingControl control : this.latestRoute)
            {
                Date passTime = null;
                while (it.hasNext())
                {
                    Pair<IMovingControl,Date> pass = it.next();
                    if (pass.first().equals(control))
                    {
                        passTime = pass.second();
                        break;
                    }
                }
                passings.add(new ControlPassedData(control, passTime));
            }
        }
        // Assigned as a new list, or null when an input was missing, rather than edited in place.
        controlPassings = passings;
    }

    @Override
    public StartTimeType getStartTimeType()
    {
        return race.getStartTimeType();
    }

    @Override
    public int getLatestPassedControlPointIndex()
    {
        return latestControlIndex;
    }

    /**
     * Subclass hook called at the end of the public timeChanged with the clock time and the pass
     * time of the latest passed control, or null when none was passed by then.
     */
    protected abstract void timeChanged(int timeID, Date time, Date previousControlPassTime);

    @Override
    public boolean isInRoute(UUID routeId)
    {
        if (routeId == null)
        {
            return false;
        }
        else
        {
            // Compares with the competitor's own route, not with the route field given to the
            // constructor.
            return routeId.equals(competitor.getRoute().getId());
        }
    }


    @Override
    public void timeChanged(int timerMode, long time)
    {
        // The timer value is converted to wall-clock milliseconds by the competitor before any
        // comparison with pass times.
        long realTime  = competitor.getClockTimeFromTimeVal(timerMode, time);
        Date date = new Date(realTime);
        latestControlIndex = -1;
        Date prevTime = null;
        if (controlPassings != null)
        {
            // Counts passings in route order whose time is at or before date, stopping at the
            // first unmatched or later one. Example: passings at 10, 20, null, 40 with date 25
            // give index 1 and prevTime 20; with date 45 the null still stops the count at 1.
            for (IControlPassingData d : controlPassings)
            {
                Date t = d.getPassingTime();
                if (t != null&&!date.before(t))
                {
                    latestControlIndex++;
                    prevTime = t;
                }
                else
                    break;
            }
        }
        // Elapsed time is updated before the subclass hook runs, so the hook sees the value for
        // this time.
        updateElapsedTimeFor(date.getTime());
        timeChanged(timerMode,date,prevTime);
    }

    private void updateElapsedTimeFor(long time)
    {
        // A computed start of 0 means no start is known, so elapsed time is 0. A finish at or
        // before time freezes elapsed time at finish minus start; otherwise it grows with time.
        // Example: start 1000 and finish 5000: time 3000 gives 2000, time 7000 gives 4000.
        if (computedStartTime() == 0) {
            this.elapsedTime = 0;
        }
        else if (this.getFinishTime() != 0 && this.getFinishTime() <= time) {
            this.elapsedTime = this.getFinishTime() - computedStartTime();
        } else {
            this.elapsedTime = time - computedStartTime();
        }
    }

    private long computedStartTime()
    {
        // The start is chosen in this order: the race start for RaceStart races when set, the
        // competitor's own start for Individual races when set, the first control's pass time, and
        // finally the race's tracking start.
        if (this.race.getStartTimeType() == StartTimeType.RaceStart && this.race.getRaceStartTime()>0)
            return this.race.getRaceStartTime();
        long startTime = this.competitor.getStartTime();
        if (this.race.getStartTimeType() == StartTimeType.Individual && startTime > 0) {
            return startTime;
        } else {
            Date passTime = this.getPassTime(0);
            if (passTime != null) {
                return passTime.getTime();
            }
        }
        return race.getTrackingStartTime();
    }

    @Override
    public Date getPassTime(int controlNo)
    {
        // When passings exist, controlNo must be below the route length; an unmatched control
        // gives null.
        return controlPassings == null?null:controlPassings.get(controlNo).getPassingTime();
    }

    /**
     * Will calculate the maximum speed during the leg ending at controlNo, starting at the preceding control.
     * This speed is calculated as the maximum average speed for the last 10 seconds.
     *
     * Returns 0 if there are no control passings, or controlNo is the first control.
     */
    @Override
    public double getMaxSpeed(int controlNo)
    {
        if (controlPassings == null || controlPassings.size()<=controlNo)
            return 0;
        IControlPassingData p1 = this.controlPassings.get(controlNo);
        if (p1 == null)
            return 0;
        if (controlNo == 0)
            return 0;
        IControlPassingData p0 = this.controlPassings.get(controlNo - 1);
        if (p0 == null)
            return 0;
        Date start = p1.getPassingTime();
        if (start == null || p0.getPassingTime() == null)
            return 0;
        IPosition position = this.competitor.getGPS(p0.getPassingTime().getTime());
        // Window length in seconds; positions more than 10 000 ms older than the newest one are
        // dropped before averaging.
        double filterseconds = 10;
        List<IPosition> positions = new LinkedList<IPosition>();
        double maxSpeed = 0;
        while (true)
        {
            // Walks positions from the competitor's position at the previous control's pass time,
            // following PositionAttachments.getNextPosition, until the chain ends or passes the
            // current control's pass time.
            if (position == null || position.getTimestamp() > start.getTime())
                break;
            positions.add(position);
            double speedSum = 0;
            int samplesInSum = 0;
            List<IPosition> toRemove = new LinkedList<IPosition>();
            for (IPosition pos : positions)
            {
                // Strictly greater, so a sample exactly 10 s old still counts. Example: speeds 4
                // at 0 s, 6 at 5 s and 8 at 12 s: at 12 s the first is dropped and the average is
                // 7, which beats the earlier averages 4 and 5.
                if (position.getTimestamp() - pos.getTimestamp() > filterseconds * 1000)
                    toRemove.add(pos);
                else
                {
                    speedSum += pos.getSpeed();
                    samplesInSum += 1;
                }
            }
            for (IPosition pos : toRemove)
            {
                positions.remove(pos);
            }
            if (samplesInSum > 0)
            {
                double avgSpeed = speedSum / samplesInSum;
                if (avgSpeed > maxSpeed)
                    maxSpeed = avgSpeed;
            }
            position = PositionAttachments.getNextPosition(position);
        }
        return maxSpeed;
    }

    @Override
    public IGroup getGroup()
    {
        return group;
    }

    @Override
    public void setGroup(IGroup group)
    {
        this.group = group;
    }

    @Override
    public long getElapsedTime()
    {
        return elapsedTime;
    }

    @Override
    public void updateRaceStatus(long time)
    {
        // Snapshot of the competitor's status at time; getRaceStatus returns it until the next
        // call, and setRank only ranks items whose status is RACING.
        this.raceStatus = this.competitor.getStatus(time);
    }

    @Override
    public RaceCompetitorStatusType getRaceStatus()
    {
        return raceStatus;
    }

}

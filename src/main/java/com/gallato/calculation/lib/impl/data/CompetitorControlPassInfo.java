/*
 * Holds one competitor's timings at one control, computed once in the constructor from the result
 * item's pass times: leg time from the previous control, total time from the first control, time
 * from the start chosen by start type, VMG and leg distance. Positions and distance from start are
 * filled in later through setters. Pass time, max speed, travelled distance, start time and VMG
 * are read from the result item on each call, so they follow later changes to it.
 */
package com.gallato.calculation.lib.impl.data;

import com.gallato.calculation.lib.api.data.ICompetitorControlPassingInfo;
import com.gallato.calculation.lib.api.data.IControlPassingData;
import com.gallato.calculation.lib.api.data.IResultItem;
import com.gallato.model.lib.api.event.ICompetitor;
import com.gallato.model.lib.api.event.StartTimeType;

import java.util.Date;

/**
 * The slim class used to hold calculated data for each competitor-control pass. IResultItem object is used
 * for this to hold the complex data calculated on-the-fly.
 */
public class CompetitorControlPassInfo implements ICompetitorControlPassingInfo
{
    /**
     * Source of pass times, leg distances, start time and max speed; several getters read it on
     * each call.
     */
    private final IResultItem resultItem;
    private final int controlNumber;
    /**
     * Milliseconds between the previous control's pass and this one; 0 when either is unknown and
     * for control 0.
     */
    private final long legTime;
    /**
     * Milliseconds since the pass of control 0, not since the race start.
     */
    private final long totalTime;
    //distance from start is not currently available.
    private double distFromStart;
    private final long timeFromStart;

    /**
     * Computed once in the constructor; getVMG recomputes instead of returning it.
     */
    private final double vmg;
    private double legDist;

    /**
     * Standings set from outside through the setters; 0 until then.
     */
    private int pos = 0;
    private int delta_pos = 0;
    private int leg_pos = 0;

    /**
     * Constructor with mandatory parameters
     * @param resultItem IResultItem having the data.
     * @param controlNumber The control order for which the data is calculated.
     */
    public CompetitorControlPassInfo(IResultItem resultItem, int controlNumber, StartTimeType startTimeType, long raceStartTime)
    {
        this.resultItem = resultItem;
        this.controlNumber = controlNumber;
        legDist = Double.NaN;


        // Control 0's pass time is the base for totalTime and, for control 0 itself, the pass used
        // for timeFromStart.
        Date start = resultItem.getPassTime(0);
        boolean individualStart = StartTimeType.Individual.equals(startTimeType);

        // Control 0 has no previous leg, so leg time, total time and VMG have no value.
        // timeFromStart uses the competitor's own start for Individual races when nonzero, else
        // the race start for RaceStart races when positive, and is 0 without a pass time. Example:
        // RaceStart with race start 1000 and first pass 61000 gives 60000.
        if (controlNumber == 0)
        {
            //For start mark or first control
            //-----------------------------------------------

            this.legTime= 0;
            this.totalTime = 0;
            this.vmg = Double.NaN;
            this.distFromStart = Double.NaN;

            if (individualStart && resultItem.getCompetitor() != null && resultItem.getStartTime()!=0)
                this.timeFromStart =  start!=null?(start.getTime()-resultItem.getStartTime()):0;
            else if (StartTimeType.RaceStart.equals(startTimeType) && raceStartTime > 0)
                this.timeFromStart =  start!=null?(start.getTime()-raceStartTime):0;
            else
                this.timeFromStart = 0;
        }
        else
        {

            //For any control, except first control
            //-----------------------------------------------

            Date prev = resultItem.getPassTime(controlNumber - 1);
            Date curr = resultItem.getPassTime(controlNumber);

            // Example: previous pass 100000 and this pass 400000 give a 300000 ms leg.
            this.legTime = (prev != null && curr != null) ? (curr.getTime() - prev.getTime()) : 0;
            this.totalTime = (start != null && curr != null) ? (curr.getTime() - start.getTime()) : 0;

            // Same start choice as for control 0, but when neither start applies the time since
            // control 0 is used.
            if (individualStart && resultItem.getCompetitor() != null && resultItem.getStartTime()!=0)
                this.timeFromStart =  curr!=null?(curr.getTime()-resultItem.getStartTime()):0;
            else if (StartTimeType.RaceStart.equals(startTimeType) && raceStartTime > 0)
                this.timeFromStart =  curr!=null?(curr.getTime()-raceStartTime):0;
            else
                this.timeFromStart =  this.totalTime;

            // Leg distance times 3600 over leg milliseconds; with metres this is km/h. Example:
            // 1500 over 300000 ms gives 18.
            this.vmg = legTime != 0 ? (resultItem.getLegDist(controlNumber - 1) * (3600) / legTime) : Double.NaN;
            // Leg distances are indexed by the control the leg starts from, hence controlNumber -
            // 1.
            this.legDist = resultItem.getLegDist(controlNumber-1);
            // As IResultItem object does not have this data yet, set NaN here
            this.distFromStart = Double.NaN;
        }

    }

    /*
     * (non-Javadoc)
     * @see com.gallato.calculation.lib.api.data.ICompetitorControlPassingInfo#getControlPointNumber()
     */
    @Override
    public int getControlPointNumber()
    {
        return controlNumber;
    }

    /*
     * (non-Javadoc)
     * @see com.gallato.calculation.lib.api.data.ICompetitorControlPassingInfo#getCompetitor()
     */
    @Override
    public ICompetitor getCompetitor()
    {
        return resultItem.getCompetitor();
    }

    /*
     * (non-Javadoc)
     * @see com.gallato.calculation.lib.api.data.ICompetitorControlPassingInfo#getLegTime()
     */
    @Override
    public long getLegTime()
    {
        return legTime;
    }

    /*
     * (non-Javadoc)
     * @see com.gallato.calculation.lib.api.data.ICompetitorControlPassingInfo#getVMG()
     */
    @Override
    public double getVMG()
    {
    	double vmg;
        // Recomputed from the current leg distance on each call, so it can differ from the vmg
        // field if the item's leg distance changes after construction.
        if (legTime != 0)
        	vmg = ( (resultItem.getLegDist(controlNumber-1) * (3600) / legTime));
        else
        	vmg = Double.NaN;
        return vmg;
    }

    /*
     * (non-Javadoc)
     * @see com.gallato.calculation.lib.api.data.ICompetitorControlPassingInfo#getPassTime()
     */
    @Override
    public Date getPassTime()
    {
        // Read live; null while the control has no matched pass.
        return resultItem.getPassTime(this.controlNumber);
    }

    /*
     * (non-Javadoc)
     * @see com.gallato.calculation.lib.api.data.ICompetitorControlPassingInfo#getDeltaPos()
     */
    @Override
    public int getDeltaPos()
    {
        return delta_pos;
    }

    /*
     * (non-Javadoc)
     * @see com.gallato.calculation.lib.api.data.ICompetitorControlPassingInfo#getDistFromStart()
     */
    @Override
    public double getDistFromStart()
    {
        return distFromStart;
    }

    
    @Override
    public void setDistFromStart(double distFromStart)
    {
        this.distFromStart = distFromStart;
    }
    /*
     * (non-Javadoc)
     * @see com.gallato.calculation.lib.api.data.ICompetitorControlPassingInfo#setDeltaPos(int)
     */
    @Override
    public void setDeltaPos(int delta_pos)
    {
        this.delta_pos = delta_pos;
    }

    /*
     * (non-Javadoc)
     * @see com.gallato.calculation.lib.api.data.ICompetitorControlPassingInfo#getLegPos()
     */
    @Override
    public int getLegPos()
    {
        return leg_pos;
    }

    /*
     * (non-Javadoc)
     * @see com.gallato.calculation.lib.api.data.ICompetitorControlPassingInfo#setLegPos(int)
     */
    @Override
    public void setLegPos(int leg_pos)
    {
        this.leg_pos = leg_pos;
    }

    /*
     * (non-Javadoc)
     * @see com.gallato.calculation.lib.api.data.ICompetitorControlPassingInfo#getPos()
     */
    @Override
    public int getPos()
    {
        return pos;
    }

    /*
     * (non-Javadoc)
     * @see com.gallato.calculation.lib.api.data.ICompetitorControlPassingInfo#setPos(int)
     */
    @Override
    public void setPos(int pos)
    {
        this.pos = pos;
    }

    /*
     * (non-Javadoc)
     * @see com.gallato.calculation.lib.api.data.ICompetitorControlPassingInfo#getTotalTime()
     */
    @Override
    public long getTotalTime()
    {
        return totalTime;
    }

    /*
     * (non-Javadoc)
     * @see com.gallato.calculation.lib.api.data.ICompetitorControlPassingInfo#getTimeFromStart()
     */
    @Override
    public long getTimeFromStart()
    {
        return timeFromStart;
    }

    /*
     * (non-Javadoc)
     * @see com.gallato.calculation.lib.api.data.ICompetitorControlPassingInfo#getTravelledDistance()
     */
    @Override
    public double getTravelledDistance()
    {
        // Requires the item's passings to exist and contain controlNumber, otherwise this throws.
        IControlPassingData controlPassData = resultItem.getControlsPassed().get(controlNumber);
        return controlPassData.getTravelledDistance();
    }


    /*
     * (non-Javadoc)
     * @see com.gallato.calculation.lib.api.data.ICompetitorControlPassingInfo#getLegDist()
     */
    @Override
    public double getLegDist()
    {
        // NaN for control 0.
        return legDist;
    }

    /*
     * (non-Javadoc)
     * @see com.gallato.calculation.lib.api.data.ICompetitorControlPassingInfo#getMaxSpeed()
     */
    @Override
    public double getMaxSpeed()
    {
        // Computed on each call by scanning the competitor's GPS positions over the leg.
        return resultItem.getMaxSpeed(controlNumber);
    }

    /*
     * (non-Javadoc)
     * @see com.gallato.calculation.lib.api.data.ICompetitorControlPassingInfo#getStartTime()
     */
    @Override
    public long getStartTime()
    {
        return resultItem.getStartTime();
    }
    
}

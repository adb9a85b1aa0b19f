package com.gallato.calculation.lib.impl.data;

import com.gallato.calculation.lib.api.data.IControlPassingData;
import com.gallato.calculation.lib.api.data.IMovingControl;
import com.gallato.model.lib.api.data.IPosition;
import com.gallato.model.lib.api.route.IControl;

import java.util.Date;

/**
 * This class holds information about when a competitor passed a control,
 * the distance from start of the control, and the travelled distance for the
 * competitor at that time.
 */
public class ControlPassedData implements IControlPassingData
{
    private final IMovingControl control;
    /**
     * Null when the control has not been passed, as verifyMarksPassed builds one entry per route
     * control.
     */
    private final Date time;
    private double competitorOffset;
    private double distFromStart;
    private IPosition geoPos;
    /**
     * Defaults to 0, unlike offset and distance from start, which start as NaN.
     */
    private double travelledDistance;
    

    /**
     * Constructor. Creates an object with NaN for offset and distance from start, and null for geoPos.
     * Use the setters for finalizing the object.
     */
    public ControlPassedData(IMovingControl control, Date time)
    {
        this.control = control;
        this.time = time;
        competitorOffset = Double.NaN;
        distFromStart = Double.NaN;
        geoPos = null;
    }

    /**
     * @return The control represented.
     */
    @Override
    public IControl getControl()
    {
        return control;
    }

    /**
     * @return The time the control was passed.
     */
    @Override
    public Date getPassingTime()
    {
        return time;
    }

    /**
     * @return The position of the control at the given time.
     */
    @Override
    public IPosition getPosition(long time)
    {
        // This is the control's position at that time, not the competitor's.
        return control.getPosition(new Date(time));
    }

    @Override
    public double getCompetitorOffset()
    {
        return competitorOffset;
    }

    @Override
    public double getDistFromStart()
    {
        return distFromStart;
    }

    /**
     * @return The geographic position of the competitor when the control was
     * passed.
     */
    @Override
    public IPosition getGeoPos()
    {
        return geoPos;
    }

    /**
     * @param competitorOffset the competitorOffset to set
     */
    @Override
    public void setCompetitorOffset(double competitorOffset)
    {
        this.competitorOffset = competitorOffset;
    }

    /**
     * @param distFromStart the distFromStart to set
     */
    @Override
    public void setDistFromStart(double distFromStart)
    {
        this.distFromStart = distFromStart;
    }

    /**
     * @param geoPos the geoPos to set
     */
    @Override
    public void setGeoPos(IPosition geoPos)
    {
        this.geoPos = geoPos;
    }

    @Override
    public void setTravelledDistance(double distance)
    {
        travelledDistance = distance;
    }
    
    @Override
    public double getTravelledDistance()
    {
        return travelledDistance;
    }
}

/*
 * Holds one course leg between two positions. On each updateValues call it derives the leg's
 * length in nautical miles through the map projection, its bearing from north, and its bearing
 * relative to a reference direction. The values stay as last computed until the next update that
 * has both positions.
 */
package com.gallato.calculation.lib.impl.data.route;

import com.gallato.calculation.lib.api.data.route.ILeg;
import com.gallato.map.lib.api.BearingCalculation;
import com.gallato.map.lib.api.IMapProj;
import com.gallato.model.lib.api.data.IPosition;

public class Leg implements ILeg {
    
    private IMapProj mapProj = null;

    private IPosition position1;
    
    private IPosition position2;

    private double length;
    
    private double absoluteAngle;
    
    private double relativeAngle;

    public Leg(IMapProj mapProj) {
        this.mapProj = mapProj;
    }

    /* (non-Javadoc)
     * @see com.gallato.calculation.lib.api.data.route.ILeg#getPosition1()
     */
    @Override
    public IPosition getPosition1() {
        return position1;
    }

    /* (non-Javadoc)
     * @see com.gallato.calculation.lib.api.data.route.ILeg#getPosition2()
     */
    @Override
    public IPosition getPosition2() {
        return position2;
    }

    /* (non-Javadoc)
     * @see com.gallato.calculation.lib.api.data.route.ILeg#getLength()
     */
    @Override
    public double getLength() {
        return length;
    }

    /* (non-Javadoc)
     * @see com.gallato.calculation.lib.api.data.route.ILeg#getAbsoluteAngle()
     */
    @Override
    public double getAbsoluteAngle() {
        return absoluteAngle;
    }

    /* (non-Javadoc)
     * @see com.gallato.calculation.lib.api.data.route.ILeg#getRelativeAngle()
     */
    @Override
    public double getRelativeAngle() {
        return relativeAngle;
    }

    /**
     * @param timestamp
     * @param position1
     * @param position2
     * @param mainDirection
     */
    public void updateValues(long timestamp, IPosition position1, IPosition position2, double mainDirection) {
        // The positions are stored even when null; in that case the method returns before
        // recomputing, so the length and angles keep their previous values.
        this.position1 = position1;
        this.position2 = position2;
        if(position1 == null || position2 == null) {
            return;
        }
        length = mapProj.distanceInNauticalMilles(position1, position2);
        absoluteAngle = BearingCalculation.calculatePositiveNorthAngle(position1, position2);
        //calculate also the relative angle
        if(absoluteAngle > -1) {
            // A reference below -360, such as the -999 that MovingRoute passes for its first leg,
            // sets the relative angle to 0.
            if(mainDirection < -360) {
                relativeAngle = 0;
            }
            else {
                // E.g. a bearing of 10 and a reference of 350 give -340 before the value is passed
                // to BearingCalculation.minus180And180Angle.
                relativeAngle = absoluteAngle - mainDirection;
                relativeAngle = BearingCalculation.minus180And180Angle(relativeAngle);
            }
        }
        
    }
    
}

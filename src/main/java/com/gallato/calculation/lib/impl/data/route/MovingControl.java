/*
 * Course control whose position follows one or two moving control points, each backed by a tracked
 * GPS data set. A single point gives its own fix. With several points, the first two form a gate
 * whose midpoint, length and line bearing are refreshed by updateCourseLayoutPosition. MovingRoute
 * wires in the neighbouring legs through setLegs, and updateLegAngle then compares the gate
 * bearing with a leg bearing, so the course position and the legs should be updated for the same
 * time before it runs.
 */
package com.gallato.calculation.lib.impl.data.route;

import com.gallato.calculation.lib.api.data.IMovingControl;
import com.gallato.calculation.lib.api.data.IMovingControlPoint;
import com.gallato.calculation.lib.api.data.route.ILeg;
import com.gallato.map.lib.api.BearingCalculation;
import com.gallato.map.lib.api.IMapProj;
import com.gallato.model.lib.api.ModelLocator;
import com.gallato.model.lib.api.data.IPosition;
import com.gallato.model.lib.api.data.IPositionFactory;
import com.gallato.model.lib.api.route.IControl;
import com.gallato.model.lib.impl.route.Control;
import com.gallato.model.lib.impl.route.ControlPoint;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.UUID;

public class MovingControl extends Control implements IMovingControl {

    private static final IPositionFactory POSITION_FACTORY = ModelLocator.getPositionFactory();
    protected ILeg nextLeg = null;
    protected ILeg prevLeg = null;
    private double gateLength = 0d;
    /**
     * Set by updateCourseLayoutPosition for the current time; null when a gate point has no
     * current fix.
     */
    protected IPosition courseLayoutPosition;
    private double gateAngle = 0d;
    /**
     * Bearing of the gate line from the first point to the second; it stays -1 until a gate
     * position has been computed.
     */
    private double angleWithNorth = -1d;
    /**
     * Taken from the last control point added and used for the gate length.
     */
    private IMapProj mapProj = null;

    /**
     *
     * @param bytes
     */
    public MovingControl(ByteBuffer bytes) {
        super(bytes);
    }

    public MovingControl(UUID id, String name, String shortName) {
        super(id, name, shortName);
    }

    /**
     * @param control
     */
    public MovingControl(IControl control) {
        // Copies the identity, names and map name only; control points are not taken over.
        this(control.getId(), control.getName(), control.getShortName());
        this.setMapName(control.getMapName());
    }

    @Override
    public void addControlPoint(ControlPoint point) {
        super.addControlPoint(point);
        // Every added point must be an IMovingControlPoint, and the last point added decides the
        // projection used for the gate length.
        mapProj = ((IMovingControlPoint) point).getGPSDataSet().getMapProj();
    }

    public void setLegs(ILeg first, ILeg second) {
        prevLeg = first;
        nextLeg = second;
    }

    @Override
    public double getGateLength() {
        return gateLength;
    }

    @Override
    public double getLegAngle() {
        return gateAngle;
    }

    protected void updateLegAngle() {
        // A single-point control keeps gateAngle at its last value, which is 0 initially.
        if (!isMultiple()) {
            return;
        }

        double legBearing = 0;
        ILeg currentLeg = prevLeg;
        // Uses the previous leg, or the next leg for the first control; at least one of them must
        // have been set through setLegs.
        if (currentLeg == null) {
            currentLeg = nextLeg;
            legBearing = currentLeg.getAbsoluteAngle();
        } else {
            legBearing = currentLeg.getAbsoluteAngle();
        }

        double angle = 0;
        if (angleWithNorth > legBearing) {
            angle = angleWithNorth - legBearing - 90;
        } else {
            angle = angleWithNorth + 90 - legBearing;
        }

        // Folds the angle into 0 to 90, so a gate and its reverse give the same value. E.g. a gate
        // bearing of 350 and a leg bearing of 10 give 350-10-90 = 250, then |250-180| = 70; a gate
        // bearing of 100 gives 0, a gate square to the leg.
        if (angle > 90) {
            gateAngle = Math.abs(angle - 180);
        } else if (angle < -90) {
            gateAngle = Math.abs(angle + 180);
        } else {
            gateAngle = Math.abs(angle);
        }
    }

    @Override
    public IPosition getCourseLayoutPosition() {
        return courseLayoutPosition;
    }

    public void updateCourseLayoutPosition(long time) {
        // A single point uses getGPS, while a gate uses getCurrentGPS of both points.
        if (!isMultiple()) {
            courseLayoutPosition = ((IMovingControlPoint) getControlPoints().get(0)).getGPS(time);
        } else {
            IPosition left = null, right = null;
            left = ((IMovingControlPoint) getControlPoints().get(0)).getCurrentGPS(time);
            right = ((IMovingControlPoint) getControlPoints().get(1)).getCurrentGPS(time);

            if (left == null || right == null) {
                courseLayoutPosition = null;
                return;
            }
            double y = 0;
            double x = 0;
            // The midpoint is the smaller coordinate plus half the difference, the same as the
            // mean; e.g. longitudes 4.0 and 4.2 give 4.1.
            x = Math.abs(left.getLongitude() - right.getLongitude()) / 2;
            x = x + (left.getLongitude() < right.getLongitude() ? left.getLongitude() : right.getLongitude());
            y = Math.abs(left.getLatitude() - right.getLatitude()) / 2;
            y = y + (left.getLatitude() < right.getLatitude() ? left.getLatitude() : right.getLatitude());

            // The gate length and bearing are only refreshed when both points have a fix.
            gateLength = mapProj.distanceInNauticalMilles(left, right);
            courseLayoutPosition = POSITION_FACTORY.createPosition(x, y);

            angleWithNorth = BearingCalculation.calculatePositiveNorthAngle(left, right);
        }

    }

    @Override
    public IPosition getPosition(Date timeStamp) {
        // A null timestamp yields null for a single point, but the latest fixes for a gate.
        if (!isMultiple()) {
        	if (timeStamp != null) { 	
        		return getPosition(timeStamp.getTime());
        	}
        	else {
        		return null;
        	}
        }
        IPosition p1 = null, p2 = null;
        if (timeStamp != null) { 	
        	p1 = ((MovingControlPoint) controlPoints.get(0)).getGPS(timeStamp.getTime());
        	p2 = ((MovingControlPoint) controlPoints.get(1)).getGPS(timeStamp.getTime());
        }
        // Each point falls back to the newest fix it has seen when it has no fix at the requested
        // time.
        if (p1 == null) {
            p1 = ((MovingControlPoint) controlPoints.get(0)).getLatestPos();
        }
        if (p2 == null) {
            p2 = ((MovingControlPoint) controlPoints.get(1)).getLatestPos();
        }
        if (p1 != null && p2 != null) {
            return geoMiddle(p1, p2);
        }
        return null;
    }
    
    // TODO: this does not allow for wrapping at the 180th meridian
    private IPosition geoMiddle(IPosition p1, IPosition p2) {
        double x = (p1.getLongitude() + p2.getLongitude()) / 2.0;
        double y = (p1.getLatitude() + p2.getLatitude()) / 2.0;
        return POSITION_FACTORY.createPosition(x, y);
    }

    @Override
    public IPosition getPosition(long time) {
        // A control without points has no position.
        if (getControlPoints().isEmpty()) return null;
        if (!isMultiple()) {
            IPosition pos = ((IMovingControlPoint) getControlPoints().get(0)).getGPS(time);
            if (pos == null) {
                pos = ((MovingControlPoint) controlPoints.get(0)).getLatestPos();
            }
            if (pos == null) {
                return null;
            }
            return pos;
        }
        IPosition p1 = null, p2 = null;
        p1 = ((IMovingControlPoint) getControlPoints().get(0)).getGPS(time);
        p2 = ((IMovingControlPoint) getControlPoints().get(1)).getGPS(time);

        if (p1 == null) {
            p1 = ((MovingControlPoint) controlPoints.get(0)).getLatestPos();
        }
        if (p2 == null) {
            p2 = ((MovingControlPoint) controlPoints.get(1)).getLatestPos();
        }
        if (p1 != null && p2 != null) {

            return geoMiddle(p1, p2);
        }
        return null;
    }

    public void update(IControl control) {
        // Only the names are refreshed; the id, map name and points stay as they are.
        this.name = control.getName();
        this.shortName = control.getShortName();
    }
}

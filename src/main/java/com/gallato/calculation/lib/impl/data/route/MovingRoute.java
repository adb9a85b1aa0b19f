/*
 * Turns a route made of control IDs into a list of moving controls joined by legs, and recomputes
 * their geometry for a given time. updateRoute resolves the IDs through the event data, rebuilds
 * the legs and wires each control to the legs before and after it. It notifies subscribed
 * listeners when the route or its time has changed. timeChanged then refreshes each control's
 * position, each leg's length and angles, the per-leg directions and the gate angles; it does
 * nothing until updateRoute has produced legs. Name, id and attachments are forwarded to the
 * underlying IRoute.
 */
package com.gallato.calculation.lib.impl.data.route;

import com.gallato.calculation.lib.api.data.IEventData;
import com.gallato.calculation.lib.api.data.IMovingControl;
import com.gallato.calculation.lib.api.data.route.IMovingRoute;
import com.gallato.calculation.lib.api.data.route.IMovingRouteChangeListener;
import com.gallato.map.lib.api.BearingCalculation;
import com.gallato.map.lib.api.IMapProj;
import com.gallato.model.lib.api.attachment.IAttachmentKey;
import com.gallato.model.lib.api.data.IPosition;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.model.lib.api.route.IControl;
import com.gallato.model.lib.api.route.IRoute;
import com.gallato.util.lib.api.TimeUtils;
import com.gallato.util.lib.api.autolog.Logger;
import com.vividsolutions.jts.geom.LineSegment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class MovingRoute implements IMovingRoute {
    
    private static final Logger LOGGER = Logger.getLogger(MovingRoute.class);
    
    /**
     * Replaced as a whole by updateRoute; getCurrentRoute hands out copies, while getControls
     * returns the stored list itself.
     */
    private List<IMovingControl> controls;
    /**
     * Sized to one less than the number of controls; entry 0 is 0, and entry i is leg i's bearing
     * relative to leg 0.
     */
    private double[] legDirections = null;

    /**
     * Leg i joins control i and control i+1, so n controls give n-1 legs.
     */
    private final List<Leg> legs = new ArrayList<Leg>();

    private final List<LineSegment[]> rhumbLines = new ArrayList<LineSegment[]>();

    private Date routeTime = null;

    private IRoute route = null;
    
    private final CopyOnWriteArrayList<IMovingRouteChangeListener> changeListeners = new CopyOnWriteArrayList<IMovingRouteChangeListener>();
    
    /**
     * The initial -999 means no direction has been computed yet; timeChanged stores leg 0's
     * bearing here in radians.
     */
    private double mainDirection = -999;

    private final IEventData eventData;

    private final IMapProj projection;
    
    private final IRace race;
    
    /**
     * @param eventData
     * @param race
     * @param route
     */
    public MovingRoute(IEventData eventData, IRace race, IRoute route) {
        this.eventData = eventData;
        this.projection = eventData.getMapProj();
        this.race = race;
        this.route = route;
    }

    @Override
    public synchronized List<IMovingControl> getCurrentRoute(Date timeStamp) {
        if (controls == null) {
            return Collections.emptyList();
        }
        // Returns a copy, so a later route replacement does not change what the caller holds.
        return new ArrayList<IMovingControl>(controls);
    }

    public UUID getID() {
        return route.getId();
    }
    
    public IRoute getRoute() {
    	return route;
    }
    
    @SuppressWarnings("boxing")
    public boolean updateRoute(UUID routeID, List<UUID> controlPointIDs, Date routeTime) {
        LOGGER.debug(String.format( "Got route %1$s, time %2$s", routeID, TimeUtils.formatDate(routeTime.getTime()) ));
        if (route==null) {
	        LOGGER.warn("Ignoring all incoming routes");
	        return false;
        }
        if (!route.getId().equals(routeID)) {
			LOGGER.info("Wrong route id - ignoring route");
			return false;
		}
        // A tracking end time of 0 means there is no end; a route stamped at or after a set end is
        // ignored.
        if(race.getTrackingEndTime() != 0 && race.getTrackingEndTime() <= routeTime.getTime()) {
            LOGGER.info("The received route was time stamped after the end of the current race: ignoring");
            return false;
        }
        List<IMovingControl> controls = new ArrayList<IMovingControl>(controlPointIDs.size());
        for (UUID controlPointID : controlPointIDs) {
            IMovingControl control = eventData.getControl(controlPointID);
            // One unknown control ID rejects the whole route and leaves the previous route in
            // place.
            if (control == null) {
                LOGGER.warn(String.format("BoatRaceData.RoutePoints: Control point %1$s not found", controlPointID));
                return false;
            }
            controls.add(control);
        }
        // Listeners are only notified when the list of controls or the route time differs from the
        // stored one.
        if (this.controls == null || !this.controls.equals(controls) || this.routeTime == null || !this.routeTime.equals(routeTime)) { // constraint the notification to when a change occur
            LOGGER.info(String.format("Setting route %1$s, time %2$s, %3$d points", routeID, TimeUtils.formatDate(routeTime.getTime()), Integer.valueOf(controls.size())));
            if(LOGGER.isDebugEnabled()) {
                for (IControl c : controls) {
                    LOGGER.debug(String.format("  %1$s, uuid %2$s", c.getName(), c.getId()));
                }
            }
            this.controls = controls;
            legs.clear();
            // A single control gives no legs. Example with four controls: legs L0, L1 and L2 are
            // created, and the controls get (null, L0), (L0, L1), (L1, L2) and (L2, null); the Leg
            // made on the last pass is discarded.
            if (this.controls.size() > 1) {
                for (int i = 0; i < this.controls.size(); i++) {
                    Leg l = new Leg(projection);
                    if(this.controls.get(i).getControlPoints().isEmpty()) {
                        LOGGER.error("Control " + this.controls.get(i) + " without control points");
                        // Wiring stops at a control without points: the legs then reach only up to
                        // it, and it and the later controls keep their earlier legs.
                        break;
                    }
                    if (i == 0) {
                        ((MovingControl) this.controls.get(i)).setLegs(null, l);
                        legs.add(l);
                    } else if (i == this.controls.size() - 1) {
                        ((MovingControl) this.controls.get(i)).setLegs(getLeg(i - 1), null);
                    } else {
                        ((MovingControl) this.controls.get(i)).setLegs(getLeg(i - 1), l);
                        legs.add(l);
                    }
                }
            }

            this.routeTime = routeTime;
            notifyChanges();
            return true;
        }
        LOGGER.debug("Received route, but no change");
        return false;
    }

    public int getControlsSize() {
        return controls == null ? 0 : controls.size();
    }

    @Override
    public List<IMovingControl> getControls() {
        return controls;
    }

    public IMovingControl getControl(int i) {
        return controls.get(i);
    }

    public Leg getLeg(int i) {
        return legs.get(i);
    }
    
    public int getLegsSize() {
        return legs.size();
    }

    @Override
    public List getLegs() {
        // The same list that updateRoute clears and refills.
        return legs;
    }

    @Override
    public void timeChanged(int unused_trackingMode, long timeStamp) {
        if ((getControls() == null) || getControls().isEmpty() || legs.isEmpty()) {
            return;
        }

        // Reallocated only when the number of controls has changed, so the array is reused between
        // calls.
        if (legDirections == null || legDirections.length != getControlsSize() - 1) {
            legDirections = new double[getControlsSize() - 1];
        }

        // Control positions must be fresh before the legs read them below.
        for (int i = 0; i < controls.size(); i++) {
            if (getControl(i).getControlPoints().isEmpty()) {
                continue;
            }
            ((MovingControl) getControl(i)).updateCourseLayoutPosition(timeStamp);
        }
        if (getLegsSize() > 0 && getControlsSize() > 1) {
            // Passing -999 sets leg 0's relative angle to 0, since leg 0 is the reference.
            getLeg(0).updateValues(timeStamp, getControl(0).getCourseLayoutPosition(), getControl(1).getCourseLayoutPosition(), -999d);

            mainDirection = BearingCalculation.toRadians(getLeg(0).getAbsoluteAngle());
            legDirections[0] = 0.0f;

        }
        // This local reference is in degrees, unlike the field set just above.
        double mainDirection = getLeg(0).getAbsoluteAngle();
        for (int i = 1; i < getLegsSize(); i++) {
            Leg l = getLeg(i);
            IPosition p = getControl(i).getCourseLayoutPosition();
            // Leg i runs from control i to control i+1.
            l.updateValues(timeStamp, p, getControl(i + 1).getCourseLayoutPosition(), mainDirection);
            this.legDirections[i] = l.getRelativeAngle();
        }
        // Gate angles come last because they read the leg bearings and gate bearings computed
        // above.
        for (int i = 0; i < getControlsSize(); i++) {
            // Legs were set only up to the first control without points.
            if (getControl(i).getControlPoints().isEmpty()) {
                break;
            }
            ((MovingControl) getControl(i)).updateLegAngle();
        }

    }

    public double[] getLegDirections() {
        // The live array, overwritten by each timeChanged call.
        return legDirections;
    }
    
    @Override
    public double getMainDirection() {
        // In radians, or -999 before the first timeChanged call that has legs.
        return mainDirection;
    }
    
    @Override
    public List<LineSegment[]> getRhumbLines() {
        return rhumbLines;
    }

    @Override
    public void notifyChanges() {
        // CopyOnWriteArrayList lets a listener subscribe or unsubscribe during this loop without
        // affecting the current pass.
        for (IMovingRouteChangeListener changeListener : changeListeners) {
            changeListener.notifyRouteChange(this);
        }
    }


    @Override
    public void subscribe(IMovingRouteChangeListener changeListener) {
        // Null listeners and listeners already subscribed are ignored.
        if(changeListener != null && !changeListeners.contains(changeListener)) { 
            changeListeners.add(changeListener);
        }
    }
    
    @Override
    public void unsubscribe(IMovingRouteChangeListener changeListener) {
        if(changeListener != null && changeListeners.contains(changeListener)) { 
            changeListeners.remove(changeListener);
        }
    }


    /* (non-Javadoc)
     * @see com.gallato.calculation.lib.api.data.route.IMovingRoute#getName()
     */
    @Override
    public String getName() {
        return route.getName();
    }


    /* (non-Javadoc)
     * @see com.gallato.calculation.lib.api.data.route.IMovingRoute#getId()
     */
    @Override
    public UUID getId() {
        return route.getId();
    }


    /* (non-Javadoc)
     * @see com.gallato.calculation.lib.api.data.route.IMovingRoute#getAttachment(com.gallato.model.lib.api.attachment.IAttachmentKey)
     */
    @Override
    public <T> T getAttachment(IAttachmentKey key) {
        return route.getAttachment(key);
    }


    /* (non-Javadoc)
     * @see com.gallato.calculation.lib.api.data.route.IMovingRoute#setAttachment(com.gallato.model.lib.api.attachment.IAttachmentKey, java.lang.Object)
     */
    @Override
    public void setAttachment(IAttachmentKey key, Object value) {
        route.setAttachment(key, value);
    }


}

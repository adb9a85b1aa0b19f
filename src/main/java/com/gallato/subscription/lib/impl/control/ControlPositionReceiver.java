/*
 * Delivers control point positions for an event to a listener, from two sources. sequenceData
 * decodes each streamed ControlPosition, restamps it with the message time and reports it against
 * the event's control. sendStaticInformation reads mark coordinates for numbered control points
 * from the race's parameter set. setup wires a receiver into a SequenceTypeController with an
 * event-scoped descriptor and, for orienteering and route-sport events, requests static
 * information only.
 */
package com.gallato.subscription.lib.impl.control;

import com.gallato.dataflow.lib.api.data.ControlPosition;
import com.gallato.dataflow.lib.api.data.DataSequenceTimeBytes;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.model.lib.api.ModelLocator;
import com.gallato.model.lib.api.data.IPosition;
import com.gallato.model.lib.api.data.IPositionFactory;
import com.gallato.model.lib.api.event.EventType;
import com.gallato.model.lib.api.event.IEvent;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.model.lib.api.route.IControl;
import com.gallato.model.lib.impl.data.Position;
import com.gallato.subscription.lib.api.control.IControlPointPositionListener;
import com.gallato.subscription.lib.impl.io.controllers.SequenceTypeController;
import com.gallato.subscription.lib.impl.io.controllers.TypeController;
import com.gallato.subscription.lib.impl.io.receivers.AbstractDataReceiver;
import com.gallato.subscription.lib.impl.io.receivers.ISequenceDataReceiver;
import com.gallato.util.lib.api.autolog.Logger;
import com.gallato.util.lib.api.programparameters.IParameterSet;

import java.util.UUID;

/** Class to handle data messages */
public class ControlPositionReceiver extends AbstractDataReceiver implements ISequenceDataReceiver {
    private static final Logger LOGGER = Logger.getLogger(ControlPositionReceiver.class);
    /**
     * Resolved once from ModelLocator when the class loads and shared by all instances; only the
     * parameter-set path uses it.
     */
    private static final IPositionFactory POSITION_FACTORY;
    /**
     * Parameter keys are built as PROPERTY_CONTROLPOINT plus a number plus a suffix, so the first
     * mark's latitude of the second control point is "ControlPoint2Mark1Lat".
     */
    private static final String PROPERTY_CONTROLPOINT = "ControlPoint";
    private static final String PROPERTY_UUID = "UUID";
    private static final String PROPERTY_MARK1LAT = "Mark1Lat";
    private static final String PROPERTY_MARK1LON = "Mark1Lon";
    private static final String PROPERTY_MARK1M = "Mark1M";
    private static final String PROPERTY_MARK1STATIC = "Mark1Static";
    private static final String PROPERTY_MARK2LAT = "Mark2Lat";
    private static final String PROPERTY_MARK2LON = "Mark2Lon";
    private static final String PROPERTY_MARK2M = "Mark2M";
    private static final String PROPERTY_MARK2STATIC = "Mark2Static";

    static {
        POSITION_FACTORY = ModelLocator.getPositionFactory();
    }

    private final IEvent event;
    private final IRace race;
    private final IControlPointPositionListener listener;

    ControlPositionReceiver(IEvent event, IRace race, IControlPointPositionListener controlPointPositionListener) {
        super();
        this.event = event;
        this.race = race;
        this.listener = controlPointPositionListener;
    }

    @Override
    public void sequenceData(DataSequenceTimeBytes sequenceTimeBytes, boolean requestActive) {
        ControlPosition controlPosition = new ControlPosition(sequenceTimeBytes);
        // A message whose control point id the event does not know is dropped without logging.
        IControl control = this.event.getControl(controlPosition.getControlPointId());
        if (control != null) {
            // replace the source time with the time of the message
            IPosition position = controlPosition.getPosition();
            // Longitude, latitude, height, direction and speed are copied unchanged; only the
            // timestamp becomes the message's sequence time.
            Position newPosition = new Position(sequenceTimeBytes.getTime(), position.getLongitude(),
                    position.getLatitude(), position.getHeight(), position.getDirection(), position.getSpeed());
            // controlPosition.getOrder() fills the same order argument that the parameter-set path
            // sets to 0 for mark 1 and 1 for mark 2.
            this.listener.gotControlPointPosition(control, newPosition, controlPosition.getOrder());
        }

    }

    @Override
    public void sendStaticInformation() {
        // get the control points positions from the parameter set
        String controlPointProperty = PROPERTY_CONTROLPOINT + 1;
        IParameterSet parameterSet = this.race.getParameterSet();
        // Without a parameter set nothing is sent; the error is logged and the method returns
        // normally.
        if (parameterSet == null) {
            LOGGER.error("The parameter set is null. Please, check if the race has been correctly initialized");
        } else {
            int controlPointNumber = 1;
            // Numbering starts at 1 and must have no gaps. The loop ends at the first N that has
            // no ControlPointNUUID key, so with keys for 1, 2 and 4 only 1 and 2 are read.
            while (parameterSet.isParameter(controlPointProperty + PROPERTY_UUID)) {
                UUID uuid = parameterSet.getParameterUUID(controlPointProperty + PROPERTY_UUID);
                IControl control = this.event.getControl(uuid);
                // A UUID the event cannot resolve still advances N, so later control points are
                // still read; an unknown control at N=2 moves straight on to N=3.
                if (control == null) {
                    controlPointNumber++;
                    controlPointProperty = PROPERTY_CONTROLPOINT + controlPointNumber;
                    continue;
                }
                // Mark 1 needs both its latitude and its longitude key. Mark1M falls back to 0.0
                // and Mark1Static to false when absent.
                if (parameterSet.isParameter(controlPointProperty + PROPERTY_MARK1LAT)
                        && parameterSet.isParameter(controlPointProperty + PROPERTY_MARK1LON)) {

                    double mark1Lat = parameterSet.getParameterDouble(controlPointProperty + PROPERTY_MARK1LAT);
                    double mark1Lon = parameterSet.getParameterDouble(controlPointProperty + PROPERTY_MARK1LON);
                    double mark1M = parameterSet.getParameterDouble(controlPointProperty + PROPERTY_MARK1M, 0.0);
                    boolean mark1Static = parameterSet.getParameterBoolean(controlPointProperty + PROPERTY_MARK1STATIC,
                            false);

                    // A static mark is reported stamped with the event start time. If the race is
                    // also initialized, the same coordinates are sent again stamped with the
                    // tracking start time, so one mark can produce two callbacks.
                    if (mark1Static) {
                        IPosition position = POSITION_FACTORY.createPosition(mark1Lon, mark1Lat, 0, 0, 0, mark1M,
                                this.event.getEventStartTime(), false);
                        this.listener.gotControlPointPosition(control, position, 0);
                    }

                    if (this.race.isInitialized()) {
                        IPosition position = POSITION_FACTORY.createPosition(mark1Lon, mark1Lat, 0, 0, 0, mark1M,
                                this.race.getTrackingStartTime(), false);
                        this.listener.gotControlPointPosition(control, position, 0);
                    }
                }
                // Mark 2 is read only for controls whose isMultiple() is true, so Mark2 keys on a
                // single control are ignored. Its keys and defaults follow mark 1, and it is
                // reported with order 1.
                if (control.isMultiple() && parameterSet.isParameter(controlPointProperty + PROPERTY_MARK2LAT)
                        && parameterSet.isParameter(controlPointProperty + PROPERTY_MARK2LON)) {

                    double mark2Lat = parameterSet.getParameterDouble(controlPointProperty + PROPERTY_MARK2LAT);
                    double mark2Lon = parameterSet.getParameterDouble(controlPointProperty + PROPERTY_MARK2LON);
                    double mark2M = parameterSet.getParameterDouble(controlPointProperty + PROPERTY_MARK2M, 0.0);
                    boolean mark2Static = parameterSet.getParameterBoolean(controlPointProperty + PROPERTY_MARK2STATIC,
                            false);

                    if (mark2Static) {
                        IPosition position = POSITION_FACTORY.createPosition(mark2Lon, mark2Lat, 0, 0, 0, mark2M,
                                this.event.getEventStartTime(), false);
                        this.listener.gotControlPointPosition(control, position, 1);
                    }

                    if (this.race.isInitialized()) {
                        IPosition position = POSITION_FACTORY.createPosition(mark2Lon, mark2Lat, 0, 0, 0, mark2M,
                                this.race.getTrackingStartTime(), false);
                        this.listener.gotControlPointPosition(control, position, 1);
                    }
                }

                // This step runs after every resolved control, whether or not a mark was sent, so
                // a control point with no mark keys simply produces no callbacks.
                controlPointNumber++;
                controlPointProperty = PROPERTY_CONTROLPOINT + controlPointNumber;

            }
        }
    }

    public static TypeController setup(IEvent event, IRace race,
            IControlPointPositionListener controlPointPositionListener, long startTime, long endTime) {
        // The descriptor is event-scoped only, with type code 20; the race serves for the live
        // time and, in sendStaticInformation, for the parameter set.
        TypeDescriptor typeDescriptor = new TypeDescriptor(event.getId(), 20);
        ControlPositionReceiver controlPositionReceiver = new ControlPositionReceiver(event, race,
                controlPointPositionListener);
        // For orienteering and route-sport events the controller sends only the static information
        // and skips the stored fetch.
        boolean onlyStatic = EventType.ORIENTEERING.equals(event.getEventType())
                || EventType.ROUTE_SPORT.equals(event.getEventType());
        return new SequenceTypeController(typeDescriptor, controlPositionReceiver, startTime, endTime,
                controlPositionReceiver.getLiveTime(race), onlyStatic);
    }

}

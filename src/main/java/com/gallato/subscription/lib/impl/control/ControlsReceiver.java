/*
 * Applies online control changes for one event and passes them on. onlineMessage dispatches on the
 * message kind: kind 31 adds a control, 32 deletes one, 30 updates one, and 18 parses a text list
 * of control point positions for a race. isCompatible accepts exactly those four kinds. Changes
 * are written to the event first and then sent to the registered IControlsListener instances,
 * while positions go to the RaceSubscriber objects held by the SubscriberFactory.
 */
package com.gallato.subscription.lib.impl.control;

import com.gallato.dataflow.lib.api.data.DataOnlineMessage;
import com.gallato.model.lib.api.data.IPosition;
import com.gallato.model.lib.api.event.IEvent;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.model.lib.api.route.IControl;
import com.gallato.model.lib.api.route.IControlPoint;
import com.gallato.model.lib.impl.data.Position;
import com.gallato.model.lib.impl.route.Control;
import com.gallato.subscription.lib.api.SubscriptionLocator;
import com.gallato.subscription.lib.api.control.IControlsListener;
import com.gallato.subscription.lib.impl.RaceSubscriber;
import com.gallato.subscription.lib.impl.SubscriberFactory;
import com.gallato.subscription.lib.impl.gms.AbstractOnlineDataGMSReceiver;
import com.gallato.subscription.lib.impl.gms.IOnlineDataGMSReceiver;
import com.gallato.util.lib.api.autolog.Logger;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Class to handle online messages */
public class ControlsReceiver extends AbstractOnlineDataGMSReceiver implements IOnlineDataGMSReceiver {

    private static final Logger LOGGER = Logger.getLogger(ControlsReceiver.class);
    private final IEvent event;
    /**
     * addListener, removeListener and each notification loop synchronize on this list, so a
     * registration from another thread waits for a running notification to finish.
     */
    private final List<IControlsListener> listeners;

    public ControlsReceiver(IEvent event) {
        super();
        this.event = event;
        this.listeners = new ArrayList<IControlsListener>();
    }

    public void addListener(IControlsListener listener) {
        synchronized (this.listeners) {
            this.listeners.add(listener);
        }

    }

    public void removeListener(IControlsListener listener) {
        synchronized (this.listeners) {
            this.listeners.remove(listener);
        }

    }

    @Override
    public void onlineMessage(DataOnlineMessage dataOnlineMessage) {
        switch (dataOnlineMessage.getKind()) {
        case 31:
            IControl addControl = null;
            try {
                // A blob too short for a Control ends the handling with a logged error, leaving
                // the event and the listeners untouched.
                addControl = new Control(ByteBuffer.wrap(dataOnlineMessage.getBlob()));
            } catch (BufferUnderflowException e) {
                LOGGER.error("Error reading a control from the server", e);
                return;
            }
            // The event is updated before the listeners hear of the new control, so they can
            // already find it there.
            this.event.addControl(addControl);
            synchronized (this.listeners) {
                for (IControlsListener listener : this.listeners) {
                    listener.addControl(addControl);
                }
            }

            // send position
            for (int i = 0; i < addControl.getControlPoints().size(); i++) {
                IControlPoint controlPoint = addControl.getControlPoints().get(i);
                if (controlPoint.isStatic()) {
                    IPosition controlPointPosition = controlPoint.getPosition();
                    Position position = new Position(this.event.getEventStartTime(),
                            controlPointPosition.getLongitude(), controlPointPosition.getLatitude(),
                            controlPointPosition.getHeight(), controlPointPosition.getDirection(),
                            controlPointPosition.getSpeed(), 0.0, false);
                    for (RaceSubscriber raceSubscriber : ((SubscriberFactory) SubscriptionLocator
                            .getSusbcriberFactory()).getRaceSubscribers()) {
                        raceSubscriber.updateControlPointPosition(this.event.getId(), addControl, i, position);
                    }
                }
            }
            break;

        case 32:
            UUID controlId = dataOnlineMessage.getObjectId();
            // Deletion needs no blob, because the message's object id is the control id; listeners
            // are notified whatever deleteControl did.
            this.event.deleteControl(controlId);
            synchronized (this.listeners) {
                for (IControlsListener listener : this.listeners) {
                    listener.deleteControl(controlId);
                }
            }
            break;

        case 30:
            IControl updateControl = null;
            try {
                updateControl = new Control(ByteBuffer.wrap(dataOnlineMessage.getBlob()));
            } catch (BufferUnderflowException e) {
                LOGGER.error("Error reading a control from the server", e);
                return;
            }
            IControl oldControl = this.event.getControl(updateControl.getId());
            // Position changes are detected only when the event already holds the control and the
            // point count is unchanged; otherwise the code goes straight to updateControl.
            if (oldControl != null && oldControl.getControlPoints().size() == updateControl.getControlPoints().size()) {
                // check whether static control point positions were updated
                for (int i = 0; i < updateControl.getControlPoints().size(); i++) {
                    IControlPoint newControlPoint = updateControl.getControlPoints().get(i);
                    IControlPoint oldControlPoint = oldControl.getControlPoints().get(i);
                    if (newControlPoint.isStatic()) {
                        IPosition newPosition = newControlPoint.getPosition();
                        // Only latitude and longitude are compared, exactly, so a change in height
                        // alone sends nothing. The old control is passed because the event has not
                        // been updated yet.
                        if (oldControlPoint.getPosition().getLatitude() != newPosition.getLatitude()
                                || oldControlPoint.getPosition().getLongitude() != newPosition.getLongitude()) {
                            // position was updated
                            Position position = new Position(this.event.getEventStartTime(),
                                    newPosition.getLongitude(), newPosition.getLatitude(), newPosition.getHeight(),
                                    newPosition.getDirection(), newPosition.getSpeed(), 0.0, false);
                            for (RaceSubscriber raceSubscriber : ((SubscriberFactory) SubscriptionLocator
                                    .getSusbcriberFactory()).getRaceSubscribers()) {
                                raceSubscriber.updateControlPointPosition(this.event.getId(), oldControl, i, position);
                            }
                        }
                    }
                }
            }
            // Listeners are told only when updateControl returns a control, and they receive that
            // returned object rather than the decoded one.
            IControl newControl = this.event.updateControl(updateControl);
            if (newControl != null) {
                synchronized (this.listeners) {
                    for (IControlsListener listener : this.listeners) {
                        listener.updateControl(newControl);
                    }
                }
            }
            break;

        case 18:
            // A message for a race the event does not know is ignored.
            IRace race = this.event.getRace(dataOnlineMessage.getObjectId());
            if (race != null) {
                try {
                    // Any exception from parsing, such as a malformed timestamp or control id, is
                    // logged here and stops the rest of that message.
                    sendControlPointPositions(race, dataOnlineMessage.getText());
                } catch (Exception e) {
                    LOGGER.error("Error parsing the message", e);
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Expects "timestamp#entry#entry…", with each entry "controlId;flag;lon1;lat1;lon2;lat2".
     * Example: "5000#id;1;10.5;45.2;10.6;45.3" sends mark 0 at 10.5/45.2 and, because the flag is
     * "1", mark 1 at 10.6/45.3, both stamped 5000.
     */
    private void sendControlPointPositions(IRace race, String message) {
        if (message == null) {
            LOGGER.error("Received null message");
            return;
        }
        String[] controlPoints = message.split("#");

        // A split that yields no parts, or a timestamp of 0, rejects the whole message.
        long timestamp = controlPoints.length > 0 ? Long.parseLong(controlPoints[0]) : 0L;
        if (timestamp == 0L) {
            LOGGER.error("Invalid message for the initialized race");
            return;
        }

        for (int i = 1; i < controlPoints.length; i++) {
            String controlPoint = controlPoints[i];
            // The limit of 6 keeps any further semicolons inside the last field. Entries with
            // fewer than six fields are skipped, as are entries for unknown controls.
            String[] data = controlPoint.split(";", 6);
            if (data.length == 6) {
                IControl control = this.event.getControl(UUID.fromString(data[0]));
                if (control != null) {
                    parseAndSendPosition(race, control, timestamp, data[2], data[3], 0);
                    if (data[1].equals("1")) {
                        // second mark of the control
                        this.parseAndSendPosition(race, control, timestamp, data[4], data[5], 1);
                    }
                }
            }
        }
    }

    /**
     * If the coordinates fail to parse, the error is logged and this mark is dropped, but the
     * other mark of the same entry is still tried.
     */
    private void parseAndSendPosition(IRace race, IControl control, long timestamp, String lonString, String latString,
            int order) {
        try {
            double longitude = Double.parseDouble(lonString);
            double latitude = Double.parseDouble(latString);
            Position position = new Position(timestamp, longitude, latitude, 0, 0, 0, 0, false);
            for (RaceSubscriber raceSubscriber : ((SubscriberFactory) SubscriptionLocator.getSusbcriberFactory())
                    .getRaceSubscribers()) {
                // Unlike the add and update paths, only subscribers of the given race receive the
                // position. A failing subscriber is logged and does not stop the rest.
                if (race.getId().equals(raceSubscriber.getRace().getId())) {
                    try {
                        raceSubscriber.updateControlPointPosition(this.event.getId(), control, order, position);
                    } catch (Exception e) {
                        LOGGER.error("Error on the consumer app", e);
                    }
                }
            }
        } catch (NumberFormatException e) {
            LOGGER.error("Error parsing the coordinates", e);
        }

    }

    @Override
    public boolean isCompatible(int messageKind) {
        switch (messageKind) {
        case 31:
        case 32:
        case 30:
        case 18:
            return true;

        default:
            return false;
        }
    }

    @Override
    public Object getListener() {
        // Returns the list object itself, not a copy.
        return this.listeners;
    }

}

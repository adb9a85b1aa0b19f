/*
 * Decodes online race messages of one event, keeps the event's races in step for add, update and
 * delete, and then tells the listener. Reload, abandon and start of tracking only pass the object
 * id on to the listener and leave the event as it is. Where the event changes, it changes first,
 * so the listener sees the new state.
 */
package com.gallato.subscription.lib.impl.race;

import com.gallato.dataflow.lib.api.data.DataOnlineMessage;
import com.gallato.model.lib.api.event.IEvent;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.model.lib.impl.event.Race;
import com.gallato.subscription.lib.api.race.IRacesListener;
import com.gallato.subscription.lib.impl.gms.AbstractOnlineDataGMSReceiver;
import com.gallato.subscription.lib.impl.gms.IOnlineDataGMSReceiver;
import com.gallato.util.lib.api.autolog.Logger;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Applies race changes to the event, then tells the listener. As for the controls (30/31/32), the
 * kinds are update 10, add 11 (blob = the serialized Race) and delete 12; reload 13, abandon 14
 * and start of tracking 15 only tell the listener (object id = the race id).
 */
public class RacesReceiver extends AbstractOnlineDataGMSReceiver implements IOnlineDataGMSReceiver {

    private static final Logger LOGGER = Logger.getLogger(RacesReceiver.class);
    private static final int KIND_UPDATE = 10;
    private static final int KIND_ADD = 11;
    private static final int KIND_DELETE = 12;
    private static final int KIND_RELOAD = 13;
    private static final int KIND_ABANDON = 14;
    private static final int KIND_START_TRACKING = 15;

    private final IEvent event;
    private final IRacesListener listener;

    public RacesReceiver(IEvent event, IRacesListener listener) {
        super();
        this.event = event;
        this.listener = listener;
    }

    @Override
    public void onlineMessage(DataOnlineMessage message) {
        switch (message.getKind()) {
        case KIND_ADD:
        case KIND_UPDATE:
            IRace race;
            try {
                // A Race is read from the blob alone, without the event; a short blob logs an
                // error and drops the message, leaving both the event and the listener untouched.
                race = new Race(ByteBuffer.wrap(message.getBlob()));
            } catch (BufferUnderflowException e) {
                LOGGER.error("Error reading a race from the server", e);
                return;
            }
            if (message.getKind() == KIND_ADD) {
                this.event.addRace(race);
                this.listener.addRace(race);
            } else {
                // The listener receives the race the event returns, not the parsed one, and is
                // skipped when the event returns null.
                IRace updated = this.event.updateRace(race);
                if (updated != null) {
                    this.listener.updateRace(updated);
                }
            }
            break;
        case KIND_DELETE:
            // The listener hears of the delete whatever the event did with the id.
            this.event.deleteRace(message.getObjectId());
            this.listener.deleteRace(message.getObjectId());
            break;
        case KIND_RELOAD:
            this.listener.reloadRace(message.getObjectId());
            break;
        case KIND_ABANDON:
            this.listener.abandonRace(message.getObjectId());
            break;
        case KIND_START_TRACKING:
            this.listener.startTracking(message.getObjectId());
            break;
        default:
            break;
        }
    }

    @Override
    public boolean isCompatible(int kind) {
        // The inclusive range 10 to 15 is exactly the six kinds in the switch; for example kind 16
        // is refused, and the default branch only matters if another kind arrives anyway.
        return kind >= KIND_UPDATE && kind <= KIND_START_TRACKING;
    }

    @Override
    public Object getListener() {
        return this.listener;
    }
}

/*
 * Decodes online competitor messages for one race, changes the race model to match, then tells
 * every registered listener. Add and update share one decoding step that reads the blob into a
 * RaceCompetitor against the event, while delete works from the object id alone. The model always
 * changes before the listeners are called, so a listener that reads the race sees the new state.
 */
package com.gallato.subscription.lib.impl.race;

import com.gallato.dataflow.lib.api.data.DataOnlineMessage;
import com.gallato.model.lib.api.event.IEvent;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.model.lib.api.event.IRaceCompetitor;
import com.gallato.model.lib.impl.event.Race;
import com.gallato.model.lib.impl.event.RaceCompetitor;
import com.gallato.subscription.lib.api.race.IRaceCompetitorListener;
import com.gallato.subscription.lib.impl.gms.AbstractOnlineDataGMSReceiver;
import com.gallato.subscription.lib.impl.gms.IOnlineDataGMSReceiver;
import com.gallato.util.lib.api.autolog.Logger;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Applies race competitor changes of one race to the race, then tells the listeners. As for the
 * controls (30/31/32), the kinds are update 40, add 41 (blob = the serialized RaceCompetitor) and
 * delete 42 (object id = the competitor id).
 */
public class RaceCompetitorReceiver extends AbstractOnlineDataGMSReceiver implements IOnlineDataGMSReceiver {

    private static final Logger LOGGER = Logger.getLogger(RaceCompetitorReceiver.class);
    private static final int KIND_UPDATE = 40;
    private static final int KIND_ADD = 41;
    private static final int KIND_DELETE = 42;

    private final IEvent event;
    private final IRace race;
    /**
     * Copy-on-write, so each notification loop walks a snapshot: listeners may be added or removed
     * from other threads, or during a loop, without a ConcurrentModificationException.
     */
    private final List<IRaceCompetitorListener> listeners = new CopyOnWriteArrayList<IRaceCompetitorListener>();

    public RaceCompetitorReceiver(IEvent event, IRace race) {
        super();
        this.event = event;
        this.race = race;
    }

    public void addListener(IRaceCompetitorListener listener) {
        this.listeners.add(listener);
    }

    public void removeListener(IRaceCompetitorListener listener) {
        this.listeners.remove(listener);
    }

    @Override
    public void onlineMessage(DataOnlineMessage message) {
        switch (message.getKind()) {
        case KIND_ADD:
        case KIND_UPDATE:
            RaceCompetitor raceCompetitor;
            try {
                // A truncated blob raises BufferUnderflowException, which is logged, and the whole
                // message is dropped, so neither the race nor any listener sees a partly read
                // competitor.
                raceCompetitor = new RaceCompetitor(ByteBuffer.wrap(message.getBlob()), this.event);
            } catch (BufferUnderflowException e) {
                LOGGER.error("Error reading a race competitor from the server", e);
                return;
            }
            // The casts below need the race given to the constructor to be a Race; any other IRace
            // implementation fails with ClassCastException.
            if (message.getKind() == KIND_ADD) {
                ((Race) this.race).addRaceCompetitor(raceCompetitor);
                for (IRaceCompetitorListener listener : this.listeners) {
                    listener.addRaceCompetitor(raceCompetitor);
                }
            } else {
                // Listeners get the competitor the race returns, not the freshly parsed one; when
                // the race returns null no listener is told.
                IRaceCompetitor updated = ((Race) this.race).updateRaceCompetitor(raceCompetitor);
                if (updated != null) {
                    for (IRaceCompetitorListener listener : this.listeners) {
                        listener.updateRaceCompetitor(updated);
                    }
                }
            }
            break;
        case KIND_DELETE:
            // The listeners are told of a delete whatever the race did with the id.
            UUID competitorId = message.getObjectId();
            ((Race) this.race).deleteRaceCompetitor(competitorId);
            for (IRaceCompetitorListener listener : this.listeners) {
                listener.deleteRaceCompetitor(competitorId);
            }
            break;
        default:
            break;
        }
    }

    @Override
    public boolean isCompatible(int kind) {
        return kind == KIND_UPDATE || kind == KIND_ADD || kind == KIND_DELETE;
    }

    @Override
    public Object getListener() {
        // Returns the whole list, so this list instance, not any single listener in it, stands for
        // this receiver.
        return this.listeners;
    }
}

/*
 * Turns raw position messages into Position values for a race. setup creates the receiver and a
 * SequenceTypeController for the event's type 18 over a time window. sequenceData decodes each
 * message and keeps only competitors of the race that pass the class filter. stamp then rebuilds
 * the position with the message time before the listener gets it, and PositionSnappedReceiver
 * reuses stamp.
 */
package com.gallato.subscription.lib.impl.competitor;

import com.gallato.dataflow.lib.api.data.DataCompetitorPositionRaw;
import com.gallato.dataflow.lib.api.data.DataSequenceTimeBytes;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.model.lib.api.data.IPosition;
import com.gallato.model.lib.api.event.IEvent;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.model.lib.api.event.IRaceCompetitor;
import com.gallato.model.lib.impl.data.Position;
import com.gallato.subscription.lib.api.competitor.IPositionListener;
import com.gallato.subscription.lib.impl.io.controllers.SequenceTypeController;
import com.gallato.subscription.lib.impl.io.controllers.TypeController;
import com.gallato.subscription.lib.impl.io.receivers.AbstractDataReceiver;
import com.gallato.subscription.lib.impl.io.receivers.ISequenceDataReceiver;

import java.util.UUID;

/**
 * Converts raw competitor positions into positions of the race's competitors, stamped with the time
 * of the message. Positions of competitors not in the race or not in the classes are dropped.
 */
public class PositionReceiver extends AbstractDataReceiver implements ISequenceDataReceiver {

    private final IRace race;
    /**
     * Class ids passed, together with each competitor, to the inherited isAllowedByClass check.
     */
    private final UUID[] classIds;
    private final IPositionListener listener;

    PositionReceiver(IRace race, UUID[] classIds, IPositionListener listener) {
        super();
        this.race = race;
        this.classIds = classIds;
        this.listener = listener;
    }

    @Override
    public void sequenceData(DataSequenceTimeBytes sequenceTimeBytes, boolean requestActive) {
        DataCompetitorPositionRaw data = new DataCompetitorPositionRaw(sequenceTimeBytes);
        IRaceCompetitor competitor = this.race.getRaceCompetitor(data.getCompetitor());
        // A competitor outside the race is dropped before the class check runs.
        if (competitor != null && isAllowedByClass(classIds, competitor)) {
            // The time of the sequence wrapper replaces whatever time the decoded position
            // carries.
            this.listener.gotPosition(competitor, stamp(data.getPosition(), sequenceTimeBytes.getTime()));
        }
    }

    /**
     * The position with the time of the message.
     */
    public static Position stamp(IPosition position, long time) {
        // Copies longitude, latitude, height, direction and speed unchanged and takes time as the
        // timestamp; for example, message time 1000 ms gives a Position with timestamp 1000
        // whatever the decoded position held.
        return new Position(time, position.getLongitude(), position.getLatitude(), position.getHeight(),
                position.getDirection(), position.getSpeed());
    }

    public static TypeController setup(IEvent event, IRace race, UUID[] classIds, IPositionListener positionListener,
            long startTime, long endTime) {
        // Positions are sent per event, like the control positions.
        TypeDescriptor typeDescriptor = new TypeDescriptor(event.getId(), 18);
        PositionReceiver receiver = new PositionReceiver(race, classIds, positionListener);
        // The window startTime to endTime and the race's live time configure the controller.
        return new SequenceTypeController(typeDescriptor, receiver, startTime, endTime, receiver.getLiveTime(race));
    }
}

/*
 * Turns snapped position messages into PositionSnapped values for a race. setup builds the
 * receiver and a SequenceTypeController for the event's type 19 over a time window. sequenceData
 * decodes each message and applies the race and class filters. It then stamps the position through
 * PositionReceiver.stamp and adds the decoded offset.
 */
package com.gallato.subscription.lib.impl.competitor;

import com.gallato.dataflow.lib.api.data.DataCompetitorPositionSnapped;
import com.gallato.dataflow.lib.api.data.DataSequenceTimeBytes;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.model.lib.api.event.IEvent;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.model.lib.api.event.IRaceCompetitor;
import com.gallato.subscription.lib.api.competitor.IPositionSnappedListener;
import com.gallato.subscription.lib.impl.io.controllers.SequenceTypeController;
import com.gallato.subscription.lib.impl.io.controllers.TypeController;
import com.gallato.subscription.lib.impl.io.receivers.AbstractDataReceiver;
import com.gallato.subscription.lib.impl.io.receivers.ISequenceDataReceiver;

import java.util.UUID;

/**
 * Converts snapped competitor positions into snapped positions of the race's competitors, stamped
 * with the time of the message.
 */
public class PositionSnappedReceiver extends AbstractDataReceiver implements ISequenceDataReceiver {

    private final IRace race;
    private final UUID[] classIds;
    private final IPositionSnappedListener listener;

    PositionSnappedReceiver(IRace race, UUID[] classIds, IPositionSnappedListener listener) {
        super();
        this.race = race;
        this.classIds = classIds;
        this.listener = listener;
    }

    @Override
    public void sequenceData(DataSequenceTimeBytes sequenceTimeBytes, boolean requestActive) {
        DataCompetitorPositionSnapped data = new DataCompetitorPositionSnapped(sequenceTimeBytes);
        // Competitors not in the race are dropped, as are those the inherited class check rejects.
        IRaceCompetitor competitor = this.race.getRaceCompetitor(data.getCompetitor());
        if (competitor != null && isAllowedByClass(classIds, competitor)) {
            // Two objects per message: stamp builds a Position with the sequence time, then
            // PositionSnapped copies it and adds the decoded offset.
            this.listener.gotPositionSnapped(competitor, new PositionSnapped(
                    PositionReceiver.stamp(data.getPosition(), sequenceTimeBytes.getTime()), data.getOffset()));
        }
    }

    public static TypeController setup(IEvent event, IRace race, UUID[] classIds,
            IPositionSnappedListener positionListener, long startTime, long endTime) {
        // Keyed by the event id alone; race and class filtering happen per message.
        TypeDescriptor typeDescriptor = new TypeDescriptor(event.getId(), 19);
        PositionSnappedReceiver receiver = new PositionSnappedReceiver(race, classIds, positionListener);
        return new SequenceTypeController(typeDescriptor, receiver, startTime, endTime, receiver.getLiveTime(race));
    }
}

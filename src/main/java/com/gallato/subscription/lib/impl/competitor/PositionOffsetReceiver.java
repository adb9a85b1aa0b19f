/*
 * Decodes sequence messages of competitor offsets along the route and, for competitors of this
 * race, passes the competitor, the message time and the offset to the listener. setup wires a
 * receiver into a SequenceTypeController for the event's type 22 over a time window.
 */
package com.gallato.subscription.lib.impl.competitor;

import com.gallato.dataflow.lib.api.data.DataCompetitorPositionOffset;
import com.gallato.dataflow.lib.api.data.DataSequenceTimeBytes;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.model.lib.api.event.IEvent;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.model.lib.api.event.IRaceCompetitor;
import com.gallato.subscription.lib.api.competitor.IPositionOffsetListener;
import com.gallato.subscription.lib.impl.io.controllers.SequenceTypeController;
import com.gallato.subscription.lib.impl.io.controllers.TypeController;
import com.gallato.subscription.lib.impl.io.receivers.AbstractDataReceiver;
import com.gallato.subscription.lib.impl.io.receivers.ISequenceDataReceiver;

/**
 * Hands the offsets along the route of the race's competitors to the listener.
 */
public class PositionOffsetReceiver extends AbstractDataReceiver implements ISequenceDataReceiver {

    private final IRace race;
    private final IPositionOffsetListener listener;

    PositionOffsetReceiver(IRace race, IPositionOffsetListener listener) {
        super();
        this.race = race;
        this.listener = listener;
    }

    @Override
    public void sequenceData(DataSequenceTimeBytes sequenceTimeBytes, boolean requestActive) {
        DataCompetitorPositionOffset data = new DataCompetitorPositionOffset(sequenceTimeBytes);
        // Competitors not in this race give null and their offsets are dropped; unlike the
        // position receivers, no class filter applies.
        IRaceCompetitor competitor = this.race.getRaceCompetitor(data.getCompetitor());
        if (competitor != null) {
            // The time is read from the decoded offset message, not from the sequence wrapper as
            // the position receivers do.
            this.listener.gotPositionOffset(competitor, data.getTime(), data.getOffset());
        }
    }

    public static TypeController setup(IEvent event, IRace race, IPositionOffsetListener positionListener,
            long startTime, long endTime) {
        // Keyed by the event id alone; the race restriction comes only from the competitor lookup.
        TypeDescriptor typeDescriptor = new TypeDescriptor(event.getId(), 22);
        PositionOffsetReceiver receiver = new PositionOffsetReceiver(race, positionListener);
        // Uses the same window and race live-time wiring as the other sequence receivers.
        return new SequenceTypeController(typeDescriptor, receiver, startTime, endTime, receiver.getLiveTime(race));
    }
}

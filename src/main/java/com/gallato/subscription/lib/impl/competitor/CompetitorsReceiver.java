/*
 * Handles the competitor kinds of an event's general online messages. The dispatcher checks
 * isCompatible, then onlineMessage either deletes by object id or decodes the blob into a
 * Competitor. In every case the event model is changed first and the listener is called after it.
 */
package com.gallato.subscription.lib.impl.competitor;

import com.gallato.dataflow.lib.api.data.DataOnlineMessage;
import com.gallato.model.lib.api.event.ICompetitor;
import com.gallato.model.lib.api.event.IEvent;
import com.gallato.model.lib.impl.event.Competitor;
import com.gallato.subscription.lib.api.competitor.ICompetitorsListener;
import com.gallato.subscription.lib.impl.gms.AbstractOnlineDataGMSReceiver;
import com.gallato.subscription.lib.impl.gms.IOnlineDataGMSReceiver;
import com.gallato.util.lib.api.autolog.Logger;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Applies competitor changes to the event, then tells the listener. As for the controls
 * (30/31/32), the kinds are update 20, add 21 (blob = the serialized Competitor) and delete 22
 * (object id = the competitor id).
 */
public class CompetitorsReceiver extends AbstractOnlineDataGMSReceiver implements IOnlineDataGMSReceiver {

    private static final Logger LOGGER = Logger.getLogger(CompetitorsReceiver.class);
    private static final int KIND_UPDATE = 20;
    private static final int KIND_ADD = 21;
    private static final int KIND_DELETE = 22;

    private final IEvent event;
    private final ICompetitorsListener listener;

    public CompetitorsReceiver(IEvent event, ICompetitorsListener listener) {
        super();
        this.event = event;
        this.listener = listener;
    }

    @Override
    public void onlineMessage(DataOnlineMessage message) {
        // A delete carries no blob to decode, so it is handled before decoding; the event and the
        // listener both get the object id.
        if (message.getKind() == KIND_DELETE) {
            this.event.deleteCompetitor(message.getObjectId());
            this.listener.deleteCompetitor(message.getObjectId());
            return;
        }
        ICompetitor competitor;
        try {
            // A blob too short for a Competitor throws BufferUnderflowException; the message is
            // then logged and dropped, with neither the event nor the listener touched.
            competitor = new Competitor(ByteBuffer.wrap(message.getBlob()));
        } catch (BufferUnderflowException e) {
            LOGGER.error("Error reading a competitor from the server", e);
            return;
        }
        if (message.getKind() == KIND_ADD) {
            this.event.addCompetitor(competitor);
            this.listener.addCompetitor(competitor);
        } else {
            // The listener gets the competitor the event returns, not the decoded one, and is not
            // called when the event returns null.
            ICompetitor updated = this.event.updateCompetitor(competitor);
            if (updated != null) {
                this.listener.updateCompetitor(updated);
            }
        }
    }

    @Override
    public boolean isCompatible(int kind) {
        return kind == KIND_UPDATE || kind == KIND_ADD || kind == KIND_DELETE;
    }

    @Override
    public Object getListener() {
        // Lets removeGMSSubscription find this receiver by its listener when unsubscribing.
        return this.listener;
    }
}

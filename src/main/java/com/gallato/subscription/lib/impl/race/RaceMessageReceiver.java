/*
 * Turns each kind-0 message of one race, from either the online or the latest feed, into a
 * MessageData and passes it with the race to the one listener. A single isCompatible serves both
 * feeds, since both receiver interfaces declare the same signature.
 */
package com.gallato.subscription.lib.impl.race;

import com.gallato.dataflow.lib.api.data.DataLatestMessage;
import com.gallato.dataflow.lib.api.data.DataOnlineMessage;
import com.gallato.model.lib.api.event.IEvent;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.subscription.lib.api.race.IRaceMessageListener;
import com.gallato.subscription.lib.impl.event.MessageData;
import com.gallato.subscription.lib.impl.gms.AbstractOnlineDataGMSReceiver;
import com.gallato.subscription.lib.impl.gms.ILatestDataGMSReceiver;
import com.gallato.subscription.lib.impl.gms.IOnlineDataGMSReceiver;

/**
 * Turns the messages (kind 0, as for the event messages) of one race from the online and latest
 * feeds into MessageData for one listener.
 */
public class RaceMessageReceiver extends AbstractOnlineDataGMSReceiver implements IOnlineDataGMSReceiver,
        ILatestDataGMSReceiver {

    private final IEvent event;
    private final IRace race;
    private final IRaceMessageListener listener;

    public RaceMessageReceiver(IEvent event, IRace race, IRaceMessageListener listener) {
        super();
        this.event = event;
        this.race = race;
        this.listener = listener;
    }

    @Override
    public void onlineMessage(DataOnlineMessage message) {
        // The online form copies every field, the object id included, in the order timestamp,
        // kind, object id, text, blob.
        this.listener.gotRaceMessage(this.race, new MessageData(message.getTimestamp(), message.getKind(),
                message.getObjectId(), message.getText(), message.getBlob()));
    }

    @Override
    public void latestMessage(DataLatestMessage message, boolean live) {
        // Latest messages carry no object id, so that slot of MessageData is null.
        this.listener.gotRaceMessage(this.race,
                new MessageData(message.getTimestamp(), message.getKind(), null, message.getText(), message.getBlob()));
    }

    @Override
    public boolean isCompatible(int kind) {
        return kind == 0;
    }

    @Override
    public Object getListener() {
        return this.listener;
    }
}

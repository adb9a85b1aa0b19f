package com.gallato.subscription.lib.api.event;

import com.gallato.model.lib.api.data.IMessageData;
import com.gallato.model.lib.api.event.IEvent;

/**
 * Receives the messages of an event.
 */
public interface IEventMessageListener {

	void gotEventMessage(IEvent event, IMessageData message);
}

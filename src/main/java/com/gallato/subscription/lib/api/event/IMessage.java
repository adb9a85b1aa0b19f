package com.gallato.subscription.lib.api.event;

import com.gallato.model.lib.api.data.IMessageData;

/**
 * A message with its data.
 */
public interface IMessage {

	IMessageData getMessageData();
}

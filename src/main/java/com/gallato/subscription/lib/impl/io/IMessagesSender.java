package com.gallato.subscription.lib.impl.io;

/**
 * Queues messages to the user.
 */
public interface IMessagesSender {

	void sendMessage(IUserMessage message);
}

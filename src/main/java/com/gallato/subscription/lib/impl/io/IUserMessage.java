package com.gallato.subscription.lib.impl.io;

/**
 * A message to the user, delivered in order by the UserMessageThread.
 */
public interface IUserMessage {

	/**
	 * LIVE and STORED messages are sent while their flow runs. ALWAYS_SENT messages are always
	 * sent. STORED_STOPPED and LIVE_STOPPED are sent and end their flow.
	 */
	enum UserMessageType {
		LIVE, STORED, ALWAYS_SENT, STORED_STOPPED, LIVE_STOPPED
	}

	void sendMessage();

	UserMessageType getMessageType();
}

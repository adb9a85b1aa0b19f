/*
 * Sends named messages with a parameter; register and unregister manage IMessageListener
 * instances.
 */
package com.gallato.common.lib.api.messenger;

public interface IMessenger {
	void register(IMessageListener listener);

	void send(String messageName, Object parameter);

	void unregister(IMessageListener listener);
}

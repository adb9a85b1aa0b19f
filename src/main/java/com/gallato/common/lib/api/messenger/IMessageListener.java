/*
 * Listener type that IMessenger registers; it receives named messages carrying a parameter.
 */
package com.gallato.common.lib.api.messenger;

public interface IMessageListener {
	void messageReceived(String messageName, Object parameter);
}

package com.gallato.calculation.lib.api;

/**
 * Handler notified when new messages arrive from the server.
 */
public interface IMessageHandler {

	void newMessages(String s);
}

package com.gallato.subscription.lib.api.race;

import com.gallato.model.lib.api.data.IMessageData;
import com.gallato.model.lib.api.event.IRace;

/**
 * Receives the messages of a race.
 */
public interface IRaceMessageListener {

	void gotRaceMessage(IRace race, IMessageData message);
}

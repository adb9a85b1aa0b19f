package com.gallato.subscription.lib.api.control;

import com.gallato.model.lib.api.data.IControlPassings;
import com.gallato.model.lib.api.event.IRaceCompetitor;

/**
 * Receives the controls a competitor has passed, all of them each time.
 */
public interface IControlPassingsListener {

	void gotControlPassings(IRaceCompetitor raceCompetitor, IControlPassings passings);
}

package com.gallato.timer.lib.api;

import com.gallato.util.lib.api.programparameters.IParameterSet;

public interface ITimerFactory {
	ITimer createTimer(IParameterSet params);

	/**
	 * The timer made by the last createTimer, or null.
	 */
	ITimer getTimer();
}

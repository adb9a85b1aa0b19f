/*
 * Builds an ApiTimer from a parameter set and keeps the newest one, so getTimer returns null until
 * createTimer has run.
 */
package com.gallato.androidlib.api;

import com.gallato.timer.lib.api.ITimer;
import com.gallato.timer.lib.api.ITimerFactory;
import com.gallato.util.lib.api.programparameters.IParameterSet;

public class ApiTimerFactory implements ITimerFactory
{
	private ApiTimer lastTimer = null;

	public ITimer createTimer(IParameterSet params)
	{
		lastTimer = new ApiTimer();
		// With the empty prefix, readParams looks up bare keys such as TimeZone and
		// FramesPerSecond.
		lastTimer.readParams(params, "");
		return lastTimer;
	}

	public ITimer getTimer()
	{
		return lastTimer;
	}
}

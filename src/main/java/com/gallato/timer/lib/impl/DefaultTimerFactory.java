/*
 * Builds an MTTimer from a parameter set with no key prefix and keeps it in a static field shared
 * by all factory instances, which getTimer returns.
 */
package com.gallato.timer.lib.impl;

import com.gallato.timer.lib.api.ITimer;
import com.gallato.timer.lib.api.ITimerFactory;
import com.gallato.util.lib.api.programparameters.IParameterSet;

public class DefaultTimerFactory implements ITimerFactory
{
	private static ITimer timer;
	@Override
	public ITimer createTimer(IParameterSet params) {
		MTTimer mtTimer = new MTTimer();
		mtTimer.readParams(params, "");
		timer = mtTimer;
		return mtTimer;
	}
	
	@Override
	public ITimer getTimer() {
		return timer;
	}
}

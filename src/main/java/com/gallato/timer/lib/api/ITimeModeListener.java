/*
 * Callback receiving the new timer mode number with a property map.
 */
package com.gallato.timer.lib.api;

import java.util.Map;

public interface ITimeModeListener {
	void setListenerFunction(String function);

	void timerModeChange(int timerMode, Map<String, Object> properties);
}

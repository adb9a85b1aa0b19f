package com.gallato.subscription.lib.impl.io.receivers;

import com.gallato.model.lib.api.event.IRace;
import com.gallato.model.lib.api.event.IRaceCompetitor;
import com.gallato.util.lib.api.TimeUtils;

import java.util.UUID;

/**
 * Base of the receivers: no static information, and the helpers the receivers share.
 */
public abstract class AbstractDataReceiver implements IDataReceiver {

	@Override
	public void sendStaticInformation() {
		// nothing is known without the data sources
	}

	/**
	 * @return now if the race is tracked now (live data will follow from now on), else null
	 */
	public Long getLiveTime(IRace race) {
		long now = TimeUtils.getUTCTime();
		if (race.getTrackingStartTime() <= now && now <= race.getTrackingEndTime()) {
			return now;
		}
		return null;
	}

	/**
	 * @return true if no classes are given or the competitor's class is one of them
	 */
	public boolean isAllowedByClass(UUID[] classIds, IRaceCompetitor raceCompetitor) {
		if (classIds == null || classIds.length == 0) {
			return true;
		}
		if (raceCompetitor.getCompetitor().getCompetitorClass() == null) {
			return false;
		}
		UUID classId = raceCompetitor.getCompetitor().getCompetitorClass().getId();
		for (UUID id : classIds) {
			if (id != null && id.equals(classId)) {
				return true;
			}
		}
		return false;
	}
}

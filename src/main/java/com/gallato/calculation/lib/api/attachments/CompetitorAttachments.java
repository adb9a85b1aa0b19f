package com.gallato.calculation.lib.api.attachments;

import com.gallato.model.lib.api.ModelLocator;
import com.gallato.model.lib.api.attachment.IAttachmentKey;
import com.gallato.model.lib.api.event.ICompetitor;

/**
 * What the calculations attach to a competitor.
 */
public class CompetitorAttachments {

	private static final IAttachmentKey SPORT_TYPE_KEY = ModelLocator.getAttachmentManager().newKey(
			ICompetitor.class, "sportType");
	private static final IAttachmentKey START_TIME_FOR_REPLAY_KEY = ModelLocator.getAttachmentManager().newKey(
			ICompetitor.class, "startTimeForReplay");

	/**
	 * @return the SportType value of the competitor, 0 when none is set
	 */
	public static int getSportType(ICompetitor competitor) {
		Integer sportType = competitor.getAttachment(SPORT_TYPE_KEY);
		return sportType == null ? 0 : sportType.intValue();
	}

	public static void setSportType(ICompetitor competitor, int sportType) {
		competitor.setAttachment(SPORT_TYPE_KEY, Integer.valueOf(sportType));
	}

	/**
	 * @return the competitor's start as an offset from the tracking start, 0 when none is set
	 */
	public static long getStartTimeForReplay(ICompetitor competitor) {
		Long startTime = competitor.getAttachment(START_TIME_FOR_REPLAY_KEY);
		return startTime == null ? 0L : startTime.longValue();
	}

	public static void setStartTimeForReplay(ICompetitor competitor, long startTime) {
		competitor.setAttachment(START_TIME_FOR_REPLAY_KEY, Long.valueOf(startTime));
	}
}

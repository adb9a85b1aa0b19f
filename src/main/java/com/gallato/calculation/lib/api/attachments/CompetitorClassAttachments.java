/*
 * Stores a class's result list on the class itself under one attachment key, created once when
 * this class is initialized, and reads it back from there.
 */
package com.gallato.calculation.lib.api.attachments;

import com.gallato.calculation.lib.api.data.IResultList;
import com.gallato.model.lib.api.ModelLocator;
import com.gallato.model.lib.api.attachment.IAttachmentKey;
import com.gallato.model.lib.api.event.ICompetitorClass;

/**
 * What the calculations attach to a competitor class: its result list.
 */
public class CompetitorClassAttachments {

	/**
	 * Both accessors go through this single key, bound to ICompetitorClass, so reads find what
	 * setResultList stored.
	 */
	private static final IAttachmentKey RESULT_LIST_KEY = ModelLocator.getAttachmentManager().newKey(
			ICompetitorClass.class, "resultList");

	public static IResultList getResultList(ICompetitorClass competitorClass) {
		return competitorClass.getAttachment(RESULT_LIST_KEY);
	}

	public static void setResultList(ICompetitorClass competitorClass, IResultList resultList) {
		competitorClass.setAttachment(RESULT_LIST_KEY, resultList);
	}
}

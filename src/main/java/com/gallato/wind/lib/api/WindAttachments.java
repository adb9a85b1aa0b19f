/*
 * Static getter and setter that store one wind estimator per race on its race data, under a single
 * shared attachment key.
 */
package com.gallato.wind.lib.api;

import com.gallato.calculation.lib.api.data.IRaceData;
import com.gallato.model.lib.api.ModelLocator;
import com.gallato.model.lib.api.attachment.IAttachmentKey;

/**
 * Keeps a race's wind estimator as an attachment of its race data.
 */
public class WindAttachments {

	/**
	 * Created once at class loading from the model's attachment manager, scoped to IRaceData under
	 * the name windDirectionEstimator.
	 */
	private static final IAttachmentKey WIND_ESTIMATOR_KEY = ModelLocator.getAttachmentManager().newKey(
			IRaceData.class, "windDirectionEstimator");

	public static IWindDirectionEstimator getWindDirectionEstimator(IRaceData raceData) {
		return raceData.getAttachment(WIND_ESTIMATOR_KEY);
	}

	public static void setWindDirectionEstimator(IRaceData raceData, IWindDirectionEstimator estimator) {
		raceData.setAttachment(WIND_ESTIMATOR_KEY, estimator);
	}
}

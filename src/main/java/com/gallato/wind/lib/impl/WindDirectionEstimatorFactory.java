/*
 * Creates a wind direction estimator for callers of the factory interface, returning a new
 * WindDirectionEstimator on every call, so no two calls return the same instance.
 */
package com.gallato.wind.lib.impl;

import com.gallato.wind.lib.api.IWindDirectionEstimator;
import com.gallato.wind.lib.api.IWindDirectionEstimatorFactory;

public class WindDirectionEstimatorFactory implements IWindDirectionEstimatorFactory {

	@Override
	public IWindDirectionEstimator createWindDirectionEstimator() {
		return new WindDirectionEstimator();
	}
}

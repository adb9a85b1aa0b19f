/*
 * Makes wind estimators; WindLocator finds an implementation through ServiceLoader.
 */
package com.gallato.wind.lib.api;

public interface IWindDirectionEstimatorFactory {
	IWindDirectionEstimator createWindDirectionEstimator();
}

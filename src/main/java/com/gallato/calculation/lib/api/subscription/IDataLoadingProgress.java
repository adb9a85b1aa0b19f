package com.gallato.calculation.lib.api.subscription;

/**
 * Told how the loading of the stored race data goes.
 */
public interface IDataLoadingProgress {

	void loadingStarted();

	void setProgress(float progress);

	void loadingFinished();
}

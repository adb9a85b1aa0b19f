package com.gallato.subscription.lib.impl.io;

/**
 * Progress of the stored data fetched by one type controller.
 */
public interface IStoredDataProgress {

	/** A stored data check starts */
	void begin();

	/** The range of the progress values */
	void initialize(long min, long max);

	void progress(long amount, long total);

	void error(String error);

	/** The stored data check has ended */
	void end();
}

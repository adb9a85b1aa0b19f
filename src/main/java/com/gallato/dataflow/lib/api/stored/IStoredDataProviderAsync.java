package com.gallato.dataflow.lib.api.stored;

/**
 * A stored provider that pushes all of its data to an IDataProviderCallback when run.
 */
public interface IStoredDataProviderAsync extends Runnable {

	/** Stops the run after the record being read */
	void stop();
}

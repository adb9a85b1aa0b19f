package com.gallato.dataflow.lib.api.stored;

import com.gallato.dataflow.lib.api.data.DataLatestBytes;
import com.gallato.dataflow.lib.api.data.DataSequenceTimeBytes;

/**
 * Receives the data of an IStoredDataProviderAsync, record by record.
 */
public interface IDataProviderCallback {

	void latestData(int type, DataLatestBytes data);

	void sequenceData(int type, DataSequenceTimeBytes data);

	/** Fraction of the data read, 0 to 1 */
	void progress(float progress);

	/** Called once when the run ends */
	void end();
}

package com.gallato.subscription.lib.impl.io.receivers;

import com.gallato.dataflow.lib.api.data.DataSequenceTimeBytes;

/**
 * Receives the records of a sequence type.
 */
public interface ISequenceDataReceiver extends IDataReceiver {

	void sequenceData(DataSequenceTimeBytes data, boolean live);
}

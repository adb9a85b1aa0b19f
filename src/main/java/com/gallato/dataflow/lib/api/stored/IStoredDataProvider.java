package com.gallato.dataflow.lib.api.stored;

import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.util.lib.api.IntIntervals;

import java.util.List;
import java.util.UUID;

/**
 * A source of stored data. Every answer goes to the callback given with the request.
 */
public interface IStoredDataProvider {

	interface ISequenceIntervalCallback {
		void setSequenceInterval(SequenceNumberResult result);
	}

	interface ISequenceDataCallback {
		void setSequenceData(SequenceDataResult result);
	}

	interface ILatestDataCallback {
		void setLatestData(LatestDataResult result);
	}

	String getIdentifier();

	/** A short status text (e.g. the number of requests), the count restarting when reset is set */
	String getRequestStatus(boolean reset);

	/** The sequence numbers of the data with a time in [fromTime, toTime] */
	void getSequenceInterval(TypeDescriptor descriptor, long fromTime, long toTime, ISequenceIntervalCallback callback);

	/**
	 * The records in the intervals, at most maxCount of them. firstSequence is the first sequence
	 * number received live, or null.
	 */
	void getSequenceData(TypeDescriptor descriptor, IntIntervals intervals, Integer firstSequence, int maxCount,
			ISequenceDataCallback callback);

	/** As above, keeping only the records of the given objects (all when objectIds is null) */
	void getSequenceData(TypeDescriptor descriptor, IntIntervals intervals, Integer firstSequence, int maxCount,
			List<UUID> objectIds, ISequenceDataCallback callback);

	/** The newest record of each identifier */
	void getLatestData(TypeDescriptor descriptor, ILatestDataCallback callback);

	void close();
}

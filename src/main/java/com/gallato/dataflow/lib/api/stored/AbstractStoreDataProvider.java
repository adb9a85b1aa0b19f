package com.gallato.dataflow.lib.api.stored;

import com.gallato.dataflow.lib.api.data.DataSequenceTimeBytes;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.util.lib.api.IntIntervals;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * Base of the stored providers: filters sequence data by object and closes without work.
 */
public abstract class AbstractStoreDataProvider implements IStoredDataProvider {

	/**
	 * Asks for the data and keeps the records whose body starts with the UUID of one of the
	 * objects (the competitor or control point of the record).
	 */
	@Override
	public void getSequenceData(TypeDescriptor descriptor, IntIntervals intervals, Integer firstSequence,
			int maxCount, final List<UUID> objectIds, final ISequenceDataCallback callback) {
		if (objectIds == null) {
			getSequenceData(descriptor, intervals, firstSequence, maxCount, callback);
			return;
		}
		getSequenceData(descriptor, intervals, firstSequence, maxCount, new ISequenceDataCallback() {
			@Override
			public void setSequenceData(SequenceDataResult result) {
				if (result.error()) {
					callback.setSequenceData(result);
					return;
				}
				Collection<DataSequenceTimeBytes> kept = new ArrayList<DataSequenceTimeBytes>();
				for (DataSequenceTimeBytes d : result.data) {
					ByteBuffer body = ByteBuffer.wrap(d.getBytes());
					if (body.remaining() >= 16 && objectIds.contains(new UUID(body.getLong(), body.getLong())))
						kept.add(d);
				}
				callback.setSequenceData(new SequenceDataResult(kept, result.intervals, result.code));
			}
		});
	}

	/**
	 * Nothing is held open between requests unless a subclass says otherwise.
	 */
	@Override
	public void close() {
		return;
	}
}

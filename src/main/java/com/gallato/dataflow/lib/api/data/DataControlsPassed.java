package com.gallato.dataflow.lib.api.data;

import com.gallato.asio.lib.api.protocol.ProtocolException;
import com.gallato.util.lib.api.Comparators;
import com.gallato.util.lib.api.StringUtils;
import com.gallato.util.lib.api.TimeUtils;
import com.gallato.util.lib.api.collection.CollectionUtils;
import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * This class represents the controls a competitor has passed. Therefore this class contains a list of {@link Entry}
 * (which control has been passed at which time). The list is sorted in ascending order of the time the mark passed for the
 * boat identified by the DataObject's identifier.
 */
public class DataControlsPassed extends IDataLatest {

	/** The list of marks that have been passed by the boat */
	private final List<Entry> controls;

	public DataControlsPassed(UUID identifier, long millis,
			List<Entry> marksPassed) {
		super(identifier, millis);
		this.controls = CollectionUtils.getNonEmptyList(marksPassed);
		Collections.sort(this.controls);
	}

	/**
	 * Instantiates a new data controls passed object from a list of {@link Entry}s. The entries are sorted by this
	 * constructor, except when they're supplied presorted.
	 * 
	 * @param identifier
	 *            {@link UUID} of this object
	 * @param millis
	 *            timestamp of the most recent mark passed
	 * @param entries
	 *            the list of entries in any order
	 * @param presorted
	 *            if it is certain that the entries are supplied sorted
	 */
	public DataControlsPassed(UUID identifier, long millis,
			List<Entry> entries, boolean presorted) {
		super(identifier, millis);

		this.controls = CollectionUtils.getNonEmptyList(entries);
		// With presorted true, the caller must guarantee ascending order, because getMarks()
		// returns this list as-is.
		if (!presorted)
			Collections.sort(this.controls);
	}

	public DataControlsPassed(DataLatestBytes base) {
		this(base.getIdentifier(), base.getTimestamp(), base.getBytes());
	}

	private DataControlsPassed(UUID identifier, long timestamp, ByteBuffer bytes, int length) {
		super(identifier, timestamp);
		// Each entry is a 16-byte UUID plus an 8-byte timestamp. For example, 72 bytes give 3
		// entries, while 50 bytes are rejected.
		if (length % Entry.size != 0) {
			throw new ProtocolException("DataMarksPassed");
		}
		int nNumber = length / Entry.size;

		// Entries are kept in wire order and not re-sorted, so the sorted order depends on what
		// the sender wrote.
		this.controls = new ArrayList<Entry>(nNumber);
		while (nNumber-- > 0) {
			this.controls.add(new Entry(bytes));
		}
	}

	private DataControlsPassed(UUID uuid, long timestamp, byte[] data) {
		this(uuid, timestamp, ByteBuffer.wrap(data), data.length);
	}

	@Override
	public int this_size() {
		// Must stay in step with the 24 bytes per entry written by this_to_buffer and read by
		// Entry(ByteBuffer).
		return Entry.size * this.controls.size();
	}

	/**
	 * 
	 * @return a list of {@link Entry} sorted by the time the control was passed (ascending)
	 */
	public List<Entry> getMarks() {
		return this.controls;
	}

	@Override
	public void this_to_buffer(ByteBuffer outBuf) {
		// Writes entries in list order, which after construction is the sorted order.
		for (Entry pair : this.controls) {
			SerializationHelper.putUUID(outBuf, pair.getControlPoint());
			outBuf.putLong(pair.getTimestamp());
		}
	}

	@Override
	public String toString() {
		return "ControlPassed " + super.toString() + ": "
				+ StringUtils.merge(this.controls, " -> ");
	}

	@Override
	public boolean equals(Object other) {
		boolean result = false;
		if (other != null && other instanceof DataControlsPassed) {
			DataControlsPassed mp = (DataControlsPassed) other;
			if (super.equals(mp) && Comparators.equalLists(this.controls, mp.controls)) {
				result = true;
			}
		}
		return result;
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	/**
	 * A helper class to store a pair of control/time.
	 */
	public static class Entry implements Comparable<Entry> {

		private static final int size = 24;
		/** The identifier of the control */
		private final UUID controlPointId;
		/**
		 * The point in time the competitor arrived the mark
		 */
		private final long timestamp;

		public Entry(UUID controlPointId, long timestamp) {
			this.controlPointId = controlPointId;
			this.timestamp = timestamp;
		}

		private Entry(ByteBuffer bytes) {
			this.controlPointId = SerializationHelper.getUUID(bytes);
			this.timestamp = bytes.getLong();
		}

		/**
		 * 
		 * @return the identifier of the mark
		 */
		public UUID getControlPoint() {
			return controlPointId;
		}

		/**
		 * @return the timestamp of the time the mark was arrived
		 */
		public long getTimestamp() {
			return timestamp;
		}

		@Override
		public int compareTo(Entry o) {
			// Ordered by time, with the control point id breaking ties so that equal timestamps
			// still sort in a stable, defined order.
			int result = Comparators.compareLongs(this.timestamp, o.timestamp);
			if (result != 0) {
				return result;
			}
			return Comparators.compareUUIDs(this.controlPointId, o.controlPointId);
		}

		@Override
		public boolean equals(Object arg0) {
			// Two entries are equal only when both timestamp and control point match, as defined
			// by compareTo.
			return arg0 instanceof Entry && (compareTo((Entry) arg0) == 0);
		}
		@Override
		public int hashCode() {
			// Hashes the timestamp only. That is enough for consistency, because equal entries
			// always share a timestamp.
			return (int) (this.timestamp ^ (this.timestamp >>> 32));
		}
		
		@Override
		public String toString() {
			return this.controlPointId + " @ " + TimeUtils.formatDate(this.timestamp);
		}
	}

	@Override
	public int id() {
		return 0x22;
	}
}

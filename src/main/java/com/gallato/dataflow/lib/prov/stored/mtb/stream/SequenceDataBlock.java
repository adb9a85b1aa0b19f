/*
 * Holds one block of time-stamped sequence records for a TypeDescriptor, together with four longs:
 * first and last as the caller gives them, and earliest and latest taken from the record times.
 * The body matches LatestDataBlock's layout except that the four longs follow the type int, before
 * the length-prefixed records. The in-memory constructor copies the records and passes them
 * through CollectionUtils.sortUnique; the stream constructor keeps them as written.
 * TypeInfo.addBlockInfo reads first, last, earliest and latest from these blocks.
 */
package com.gallato.dataflow.lib.prov.stored.mtb.stream;

import com.gallato.dataflow.lib.api.data.DataSequenceTimeBytes;
import com.gallato.dataflow.lib.api.data.IDataSequenceTime;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.util.lib.api.Comparators;
import com.gallato.util.lib.api.collection.CollectionUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class SequenceDataBlock implements Block {

	/**
	 * Event UUID 16 + type 4 + four longs 32 = 52 bytes; the race form adds 16 more and gives 68.
	 */
	private static final int header_size_event =
		Long.SIZE / 8 * 2 +
		Integer.SIZE / 8 +
		Long.SIZE / 8 * 4;
	
	private static final int header_size_event_race =
		Long.SIZE / 8 * 4 +
		Integer.SIZE / 8 +
		Long.SIZE / 8 * 4;
	
	private final TypeDescriptor descriptor;
	
	private final long first;
	private final long last;
	private final long earliest;
	private final long latest;
	
	private final List<DataSequenceTimeBytes> data;
	private final int dataSize;
	
	public SequenceDataBlock(TypeDescriptor descriptor, long first, long last, Collection<DataSequenceTimeBytes> collection) {
		// makeDataList works on a copy, so the caller's collection is not reordered; null or empty
		// input gives null.
		List<DataSequenceTimeBytes> data = makeDataList(collection);
		
		// These start values stay in place when there are no records, and toStream writes them as
		// they are. With times 30, 10 and 20, earliest ends as 10 and latest as 30.
		long earliest = Long.MAX_VALUE;
		long latest = Long.MIN_VALUE;
		int dataSize = 0;
		if (data != null)
			for (DataSequenceTimeBytes s : data) {
				long time = s.getTime();
				if (time < earliest)
					earliest = time;
				if (time > latest)
					latest = time;
				// dataSize is summed over the list returned by makeDataList, so it matches the
				// records that toStream writes.
				dataSize += s.size() + Integer.SIZE / 8;
			}
		
		this.descriptor = descriptor;
		
		this.first = first;
		this.last = last;
		this.earliest = earliest;
		this.latest = latest;

		this.data = data;
		this.dataSize = dataSize;
	}
	
	private static List<DataSequenceTimeBytes> makeDataList(Collection<DataSequenceTimeBytes> collection) {
		if (collection == null || collection.isEmpty())
			return null;
		List<DataSequenceTimeBytes> list = new ArrayList<DataSequenceTimeBytes>(collection);
		// The list is ordered and filtered by sortUnique with the sequence comparator before sizes
		// and times are computed.
		CollectionUtils.sortUnique(list, IDataSequenceTime.sequenceComparator);
		return list;
	}
	
	public SequenceDataBlock(DataInput in, BlockHeader header, boolean loadData) throws IOException {
		// Only id 6 is read with a race UUID; any other id is parsed with the id 2 layout.
		boolean hasRaceId = header.getId() == idEventRaceTypeSequence;
		
		// For example, a header size of 100 with no race leaves 100 - 52 = 48 bytes of records.
		int dataSize = header.getSize() - (hasRaceId ? header_size_event_race : header_size_event);
		
		UUID event = BlockIO.readUUID(in);
		UUID race = hasRaceId ? BlockIO.readUUID(in) : null;
		int type = in.readInt();
		
		this.descriptor = hasRaceId ? new TypeDescriptor(event, race, type) : new TypeDescriptor(event, type);
		
		// These must be read in the order toStream writes them: first, last, earliest, latest.
		this.first = in.readLong();
		this.last = in.readLong();
		this.earliest = in.readLong();
		this.latest = in.readLong();
		
		// When skipping, dataSize is 0, so size() of this object reports only the fixed fields.
		this.dataSize = loadData ? dataSize : 0;
		this.data = loadData ? readDataRecords(in, dataSize) : null;
		
		if (loadData == false) {
			// Any short skip is an error, since the next header would otherwise be read from the
			// middle of a record.
			if (in.skipBytes(dataSize) != dataSize)
				throw new IOException("Skipped too few bytes");
		}
	}
	
	private static List<DataSequenceTimeBytes> readDataRecords(DataInput in, int dataSize) throws IOException {
		if (dataSize == 0)
			return null;
		
		List<DataSequenceTimeBytes> result = new LinkedList<DataSequenceTimeBytes>();
		// Each record's length is capped at the remaining bytes minus its 4-byte prefix; for
		// example, 48 left allows at most 44.
		while (dataSize > 0) {
			DataSequenceTimeBytes data = readDataRecord(in, dataSize - Integer.SIZE / 8);
			result.add(data);
			dataSize -= Integer.SIZE / 8 + data.size();
		}
		if (dataSize < 0)
			throw new RuntimeException("Corrupt data stream");
		
		return result;
	}

	private static DataSequenceTimeBytes readDataRecord(DataInput in) throws IOException {
		return readDataRecord(in, Integer.MAX_VALUE);
	}

	private static DataSequenceTimeBytes readDataRecord(DataInput in, int maxSize) throws IOException {
		int size = in.readInt();
		// A negative length or one past maxSize is rejected before the buffer is allocated.
		if (size < 0 || size > maxSize)
			throw new IOException("Corrupt data stream");
		byte[] buffer = new byte[size];
		in.readFully(buffer);
		return new DataSequenceTimeBytes(ByteBuffer.wrap(buffer), size);
	}
	
	/**
	 * Writes the record's length and then its bytes, filled through to_buffer, in the form
	 * readDataRecord parses.
	 */
	private static void writeDataRecord(DataOutput out, DataSequenceTimeBytes data) throws IOException {
		int size = data.size();
		out.writeInt(size);
		byte[] buffer = new byte[size];
		data.to_buffer(ByteBuffer.wrap(buffer));
		out.write(buffer);
	}

	//------------------------------------------------------------------------------------------------------------

	@Override
	public TypeDescriptor getTypeDescriptor() {
		return descriptor;
	}
	
	public long getFirst() {
		return first;
	}
	
	public long getLast() {
		return last;
	}
	
	public long getEarliest() {
		return earliest;
	}
	
	public long getLatest() {
		return latest;
	}
	
	public List<DataSequenceTimeBytes> getData() {
		return CollectionUtils.getNonEmptyList(data);
	}
	
	//------------------------------------------------------------------------------------------------------------

	@Override
	public int id() {
		// The id and size() both follow descriptor.hasRace(), so the header id agrees with the
		// layout toStream writes.
		return descriptor.hasRace() ? idEventRaceTypeSequence : idEventTypeSequence;
	}

	@Override
	public int size() {
		return (descriptor.hasRace() ? header_size_event_race : header_size_event) + this.dataSize;
	}
	
	@Override
	public void toStream(DataOutput out) throws IOException {
		BlockIO.writeUUID(out, descriptor.getEvent());
		if (descriptor.hasRace())
			BlockIO.writeUUID(out, descriptor.getRace());
		out.writeInt(descriptor.getType());
		
		// The four longs are written in the order the stream constructor reads them back.
		out.writeLong(first);
		out.writeLong(last);
		out.writeLong(earliest);
		out.writeLong(latest);
		
		// With null data only the fixed fields are written, which matches size() since dataSize is
		// 0 in that case.
		if (data != null)
			for (DataSequenceTimeBytes dataValue : data)
				writeDataRecord(out, dataValue);
	}
	
	@Override
	public boolean equals(Object o) {
		boolean result = false;
    	if (o != null && o instanceof SequenceDataBlock) {
    		SequenceDataBlock other = (SequenceDataBlock) o;
    		// Blocks with the same records but different first/last or time bounds are not equal.
    		if (descriptor.equals(other.descriptor) &&
    			first == other.first &&
    			last == other.last &&
    			earliest == other.earliest &&
    			latest == other.latest &&
    			Comparators.equalObjects(data, other.data))
    			result = true;
    	}
		return result;
	}
	
	@Override
	public int hashCode() {
		throw new UnsupportedOperationException("Not supported yet.");
	}
		
	//------------------------------------------------------------------------------------------------------------
}

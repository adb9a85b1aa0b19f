/*
 * Holds one block of "latest" data records for a TypeDescriptor and converts it to and from the
 * stream. The body is the event UUID, an optional race UUID, the int type, and then each record as
 * an int length followed by that many bytes. dataSize counts the record bytes including their
 * 4-byte length prefixes, so size() (fixed fields plus dataSize) matches what toStream writes and
 * what the stream constructor takes from the header. The stream constructor can either load the
 * records or skip over them.
 */
package com.gallato.dataflow.lib.prov.stored.mtb.stream;

import com.gallato.dataflow.lib.api.data.DataLatestBytes;
import com.gallato.dataflow.lib.api.data.IDataLatest;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.util.lib.api.Comparators;
import com.gallato.util.lib.api.collection.CollectionUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class LatestDataBlock implements Block {

	/**
	 * Event UUID (16 bytes) plus type int (4) gives 20; the race form adds a second UUID and gives
	 * 36.
	 */
	private static final int header_size_event =
		Long.SIZE / 8 * 2 +
		Integer.SIZE / 8;
	
	private static final int header_size_event_race =
		Long.SIZE / 8 * 4 +
		Integer.SIZE / 8;
	
	private final TypeDescriptor descriptor;
	private final Collection<DataLatestBytes> data;
	private final int dataSize;
	
	public LatestDataBlock(TypeDescriptor descriptor, Collection<DataLatestBytes> dataValues) {
		int dataSize = 0;
		if (dataValues != null)
			for (IDataLatest data : dataValues)
				dataSize += data.size() + Integer.SIZE / 8;
		
		this.descriptor = descriptor;
		this.data = dataValues;
		this.dataSize = dataSize;
	}
	
	public LatestDataBlock(DataInput in, BlockHeader header, boolean loadData) throws IOException {
		// Only id 5 is read with a race UUID; any other id is parsed with the id 1 layout.
		boolean hasRaceId = header.getId() == idEventRaceTypeLatest;
		
		// For example, a header size of 50 with no race leaves 50 - 20 = 30 bytes of records.
		int dataSize = header.getSize() - ( hasRaceId ? header_size_event_race : header_size_event );
		
		UUID event = BlockIO.readUUID(in);
		UUID race = hasRaceId ? BlockIO.readUUID(in) : null;
		int type = in.readInt();
		
		this.descriptor = hasRaceId ? new TypeDescriptor(event, race, type) : new TypeDescriptor(event, type);
		// When skipping, dataSize is 0, so size() of this object reports only the fixed fields.
		this.dataSize = loadData ? dataSize : 0;
		this.data = loadData ? readDataRecords(in, dataSize) : null;

		// Skipping leaves the stream at the next block header; skipBytes may return fewer bytes
		// than asked, and that is raised as an IOException.
		if (loadData == false) {
			if (in.skipBytes(dataSize) < dataSize)
				throw new IOException("Skipped too few bytes");
		}
	}

	private static List<DataLatestBytes> readDataRecords(DataInput in, int dataSize) throws IOException {
		// A body with no records yields null rather than an empty list.
		if (dataSize == 0)
			return null;
		
		List<DataLatestBytes> result = new LinkedList<DataLatestBytes>();
		// Each record's length may be at most the remaining bytes minus its own 4-byte prefix; for
		// example, with 30 bytes left a record may claim at most 26.
		while (dataSize > 0) {
			DataLatestBytes data = readDataRecord(in, dataSize - Integer.SIZE / 8);
			result.add(data);
			dataSize -= Integer.SIZE / 8 + data.size();
		}
		if (dataSize < 0)
			throw new RuntimeException("Corrupt data stream");
		
		return result;
	}

	private static DataLatestBytes readDataRecord(DataInput in) throws IOException {
		return readDataRecord(in, Integer.MAX_VALUE);
	}

	private static DataLatestBytes readDataRecord(DataInput in, int maxSize) throws IOException {
		int size = in.readInt();
		// A negative length or one past maxSize is rejected before the buffer is allocated.
		if (size < 0 || size > maxSize)
			throw new IOException("Corrupt data stream");
		byte[] buffer = new byte[size];
		in.readFully(buffer);
		return new DataLatestBytes(ByteBuffer.wrap(buffer), size);
	}

	/**
	 * Fills an exactly sized array through to_buffer, then writes the length and the bytes, the
	 * same form that readDataRecord parses.
	 */
	private static void writeDataRecord(DataOutput out, IDataLatest data) throws IOException {
		int size = data.size();
		out.writeInt(size);
		byte[] buffer = new byte[size];
		data.to_buffer(ByteBuffer.wrap(buffer));
		out.write(buffer);
	}
	
	//-------------------------------------------------------------------------------------------------

	@Override
	public TypeDescriptor getTypeDescriptor() {
		return descriptor;
	}
	
	public Collection<DataLatestBytes> getData() {
		return CollectionUtils.getNonEmptyCollection(data);
	}
	
	//-------------------------------------------------------------------------------------------------

	@Override
	public int id() {
		// The id and size() both follow descriptor.hasRace(), so the id in the header always
		// agrees with the body layout toStream writes.
		return descriptor.hasRace() ? idEventRaceTypeLatest : idEventTypeLatest;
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
		
		// With null data only the fixed fields are written, which matches size() since dataSize is
		// 0 in that case.
		if (data != null)
			for (IDataLatest dataValue : data)
				writeDataRecord(out, dataValue);
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;
    	// Compares the descriptor and the record collections; dataSize is not compared because it
    	// follows from the data.
    	if (o != null && o instanceof LatestDataBlock) {
    		LatestDataBlock other = (LatestDataBlock) o;
    		if (descriptor.equals(other.descriptor) &&
    			Comparators.equalObjects(data, other.data))
    			result = true;
    	}
		return result;
	}
	
	@Override
	public int hashCode() {
		throw new UnsupportedOperationException("Not supported yet.");
	}
	
	//-------------------------------------------------------------------------------------------------
	
}

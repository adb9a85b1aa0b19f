/*
 * Stores a route as a list of control-point UUIDs plus a metadata string under an IDataLatest
 * identifier and timestamp. Unlike DataRoute, its payload begins with an explicit count: a count
 * int, that many 16-byte UUIDs, then the metadata string written by SerializationHelper.putString.
 * The DataLatestBytes constructor decodes that layout through the private byte-array and buffer
 * constructors.
 */
package com.gallato.dataflow.lib.api.data;

import com.gallato.util.lib.api.Comparators;
import com.gallato.util.lib.api.collection.CollectionUtils;
import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * ExtendedDataRoute.
 *
 * A list of control points.
 *
 */
public class ExtendedDataRoute extends IDataLatest
{
	public ExtendedDataRoute(UUID raceId, long timestamp, List<UUID> racePointControls, String racePointMetadata)
	{
        super(raceId, timestamp);
        controls = CollectionUtils.getNonEmptyList(racePointControls);
		metadata= racePointMetadata;
	}

	public ExtendedDataRoute(DataLatestBytes data)
    {
        this(data.getIdentifier(), data.getTimestamp(), data.getBytes());
    }

	@Override public int id() { return 38; }

    /**
     * The size is 16 bytes per control, plus 8, plus whatever SerializationHelper.getStringSize
     * reports for the metadata.
     */
    @Override public int this_size() { return controls.size() * 16 + 8 + SerializationHelper.getStringSize(metadata); }

    public List<UUID> getControls() { return controls; }

	public String getMetadata() { return metadata; }

    @Override public void this_to_buffer(java.nio.ByteBuffer buffer)
	{
		buffer.putInt(controls.size());
		for (UUID p : controls) { SerializationHelper.putUUID(buffer, p); }
		SerializationHelper.putString(buffer, metadata);	
    }

    @Override public String toString() { return "Route " + super.toString() + ", points " + controls.size(); }

    @Override public boolean equals(Object obj)
    {
        // Metadata is not part of the comparison; only the base fields and the control list are
        // compared.
        return obj != null && obj instanceof ExtendedDataRoute &&
            super.equals(obj) &&
            Comparators.equalObjects(controls, ((ExtendedDataRoute)obj).controls);
    }

    @Override public int hashCode() { return super.hashCode(); }

	private ExtendedDataRoute(UUID id, long timestamp, byte[] raw) { this(id, timestamp, java.nio.ByteBuffer.wrap(raw)); }
    private ExtendedDataRoute(UUID id, long timestamp, java.nio.ByteBuffer buffer)
    {
        super(id, timestamp);
		int n = buffer.getInt();
        // Checks the count read from the payload against the bytes that remain before allocating,
        // so with 40 bytes left at most 2 UUIDs fit and a count of 3, or any negative count,
        // throws a ProtocolException.
        if (n < 0 || n > buffer.remaining() / 16)
        {
            throw new com.gallato.asio.lib.api.protocol.ProtocolException("ExtendedDataRoute");
        }
        controls = new ArrayList<UUID>(n);
        while (n-- != 0) { controls.add(SerializationHelper.getUUID(buffer)); }
		// The metadata is read only after every control UUID, matching the order this_to_buffer
		// writes.
		metadata = SerializationHelper.getString(buffer); 
    }

	private List<UUID> controls;
    private String metadata;
}

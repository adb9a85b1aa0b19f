package com.gallato.dataflow.lib.api.data;

import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

/**
 * Wraps an {@link IDataLatest} as binary representation.
 * <p>
 * This class implements the minimum method set to allow an object of this type to be handled as {@link IDataLatest}
 * where the identifier and timestamp are properly set.
 */
public class DataLatestBytes extends IDataLatest {

	/**
	 * The raw data of this object without any meaning (an {@link IDataLatest} is simply either created from existing
	 * data or the data off the wire)
	 */
	private final byte[] bytes;

	/**
	 * constructs an {@link IDataLatest} from an existing object;
	 * 
	 * @param identifier
	 *            the identifier of the object
	 * @param timestamp
	 *            the timestamp of the object
	 * @param bytes
	 *            the raw payload
	 */
	public DataLatestBytes(UUID identifier, long timestamp, byte[] bytes) {
		super(identifier, timestamp);
		this.bytes = bytes;
	}

	/**
	 * Reads the object from a buffer.
	 * 
	 * @param bytes
	 *            the buffer to read from
	 * @param size
	 *            the serialized size including the 24 header bytes
	 */
	public DataLatestBytes(ByteBuffer bytes, int size) {
		// The header is read from the buffer first, so the payload starts right after it.
		super(bytes);
		// Payload length is the total size minus the 24 header bytes. For example, a size of 96
		// gives 72 payload bytes.
		this.bytes = SerializationHelper.getBytesNotNull(bytes, size - base_size);
	}

	public byte[] getBytes() {
		return this.bytes;
	}

	@Override
	protected int this_size() {
		return this.bytes.length;
	}

	@Override
	protected void this_to_buffer(ByteBuffer bytes) {
		// Writes the whole payload array unchanged, so this_size() must equal bytes.length.
		bytes.put(this.bytes);
	}
	
	@Override
	public boolean equals(Object other) {
		boolean result = false;
		if (other != null && other instanceof DataLatestBytes) {
			DataLatestBytes o = (DataLatestBytes)other;
			// Payloads are compared by content, not by array identity.
			if (super.equals(o) && Arrays.equals(this.bytes, o.bytes))
				result = true;
		}
		return result;
	}

	@Override
	public int hashCode() {
		// Base-only hash stays consistent with equals, since equals requires super.equals.
		return super.hashCode();
	}
	
	@Override
	public int id() {
		return 0x21;
	}
}

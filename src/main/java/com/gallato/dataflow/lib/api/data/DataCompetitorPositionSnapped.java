/*
 * Extends the raw competitor position with an offset stored as a full double. The offset is
 * appended after the parent's UUID and position bytes.
 */
package com.gallato.dataflow.lib.api.data;

import com.gallato.model.lib.api.data.IPosition;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * This class represents a competitor position that additionally includes the offset of the position.
 */
public class DataCompetitorPositionSnapped extends DataCompetitorPositionRaw {

	private final double offset;
		
	public DataCompetitorPositionSnapped(long seq, long millis, UUID competitor_id, IPosition position, double offset) {
		super(seq, millis, competitor_id, position);
		this.offset = offset;
	}
	

	/** Reads the position and the offset from a buffer */
	protected DataCompetitorPositionSnapped(long seq, long millis,
			ByteBuffer in_buf) {
		// The parent consumes the UUID and position first, so the buffer is positioned at the
		// offset when it is read here. This mirrors this_to_buffer, which writes the parent
		// payload before the double.
		super(seq, millis, in_buf);
		this.offset = in_buf.getDouble();
	}
	public DataCompetitorPositionSnapped(DataSequenceTimeBytes base) {
		this(base.getSequence(), base.getTime(), ByteBuffer.wrap(base.getBytes()));
	}

	@Override
	protected int this_size() {
		// 32 bytes from the parent plus 8 for the double gives 40.
		return super.this_size() + Double.SIZE / Byte.SIZE;
	}
	
	@Override
	public void this_to_buffer(ByteBuffer outBuf) {
		super.this_to_buffer(outBuf);
		outBuf.putDouble(offset);
	}
	
	public double getOffset() {
		return offset;
	}
	
	@Override
	public String toString() {
		return "CompetitorPositionSnapped " + formatData() + ", offset " + offset;
	}
	
	@Override
	public boolean equals(Object other) {
		// Offsets are compared exactly with ==, so values that differ only by rounding are
		// unequal.
		return other instanceof DataCompetitorPositionSnapped && super.equals(other) &&
				this.offset == ((DataCompetitorPositionSnapped)other).offset;
	}
	
	@Override
	public int hashCode() {
		return super.hashCode();
	}
	
	@Override
	public int id() {
		return 0x13;
	}
}

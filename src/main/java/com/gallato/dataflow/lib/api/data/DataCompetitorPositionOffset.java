package com.gallato.dataflow.lib.api.data;

import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * The offset of a cometitor position seen from a routing point of view.
 *
 */
public class DataCompetitorPositionOffset extends IDataSequenceTime {

	private final UUID competitor_id;
	private final int offset_in_cm;

	/**
	 * Offsets are stored rounded to whole centimetres. For example, 1.5 m becomes 150 and 0.004 m
	 * becomes 0, so sub-5 mm offsets read back as 0.0. Offsets beyond the int range, about ±21,474
	 * km, cannot be represented.
	 */
	public DataCompetitorPositionOffset(long seq, long time, UUID competitor_id, double offset_in_m) {
		super(seq, time);
		this.competitor_id = competitor_id;
		// just to save some bytes, the offset is saved as cm
		// an int will still allow more than 20000 km for the offset which
		// should be enough for any race.
		offset_in_cm = (int) Math.round(offset_in_m * 100d);
	}

	protected DataCompetitorPositionOffset(long seq, long time,
			ByteBuffer in_buf) {
		super(seq, time);
		// Read order must match this_to_buffer: UUID first, then the int centimetre offset.
		this.competitor_id = SerializationHelper.getUUID(in_buf);
		this.offset_in_cm = in_buf.getInt();
	}
	public DataCompetitorPositionOffset(DataSequenceTimeBytes base) {
		this(base.getSequence(), base.getTime(), ByteBuffer.wrap(base.getBytes()));
	}

	public UUID getCompetitor() {
		return this.competitor_id;
	}

	public double getOffset() {
		// Converts back to metres. 150 cm gives 1.5.
		return (double) offset_in_cm / 100d;
	}

	@Override
	protected int this_size() {
		// 16 bytes for the UUID plus 4 for the int, 20 in total.
		return 16 + Integer.SIZE / Byte.SIZE;	
	}

	@Override
	protected void this_to_buffer(ByteBuffer outBuf) {
		SerializationHelper.putUUID(outBuf, competitor_id);
		outBuf.putInt(this.offset_in_cm);
	}

	public String formatData() {
		return super.toString() + ", comp " + competitor_id + ", offset " + this.getOffset();
	}

	@Override
	public String toString() {
		return "CompetitorPositionOffset " + formatData();
	}
	
	@Override
	public boolean equals(Object other) {
		boolean result = false;
		if (other instanceof DataCompetitorPositionOffset && super.equals(other)) {
			DataCompetitorPositionOffset o = (DataCompetitorPositionOffset)other;
			// Compares the stored centimetres, so two offsets that round to the same centimetre
			// are equal.
			if (this.competitor_id.equals(o.competitor_id)
					&& this.offset_in_cm == o.offset_in_cm)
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
		return 0x16;
	}
}

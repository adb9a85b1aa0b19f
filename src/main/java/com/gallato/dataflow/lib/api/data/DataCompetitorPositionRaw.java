/*
 * Carries one competitor's unprocessed position along with the base class's sequence number and
 * time. Its payload is the competitor UUID followed by the serialized position. this_to_buffer
 * writes it and the protected buffer constructor reads it back in the same order;
 * DataCompetitorPositionSnapped also calls that constructor before reading its own extra field.
 */
package com.gallato.dataflow.lib.api.data;

import com.gallato.model.lib.api.ModelLocator;
import com.gallato.model.lib.api.data.IPosition;
import com.gallato.model.lib.api.data.IPositionFactory;
import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.nio.ByteBuffer;
import java.util.UUID;

public class DataCompetitorPositionRaw extends IDataSequenceTime {

	private static final IPositionFactory positionFactory = ModelLocator.getPositionFactory();
	
	private final UUID competitor_id;
	private final IPosition position;
	
	public DataCompetitorPositionRaw(long seq, long time, UUID competitor_id, IPosition position) {
		super(seq, time);
		this.competitor_id = competitor_id;
		this.position = position;
	}

	protected DataCompetitorPositionRaw(long seq, long time, ByteBuffer in_buf) {
		super(seq, time);
		this.competitor_id = SerializationHelper.getUUID(in_buf);
		this.position = positionFactory.createCompressedPosition(in_buf);
	}
	public DataCompetitorPositionRaw(DataSequenceTimeBytes base) {
		this(base.getSequence(), base.getTime(), ByteBuffer.wrap(base.getBytes()));
	}

	public UUID getCompetitor() {
		return this.competitor_id;
	}

	public IPosition getPosition() {
		return position;
	}

	@Override
	protected int this_size() {
		// 16 bytes for the UUID and 16 for the position; subclasses add their own bytes on top of
		// this value.
		return 32;	
	}

	@Override
	protected void this_to_buffer(ByteBuffer outBuf) {
		SerializationHelper.putUUID(outBuf, this.competitor_id);
		this.position.serialize(outBuf);
	}

	/**
	 * Shared with DataCompetitorPositionSnapped, whose toString appends the offset to this text.
	 */
	public String formatData() {
		return super.toString() + ", comp " + competitor_id + ", pos " + this.position;
	}

	@Override
	public String toString() {
		return "CompetitorPositionRaw " + formatData();
	}

	@Override
	public boolean equals(Object other) {
		boolean result = false;
		if (other instanceof DataCompetitorPositionRaw && super.equals(other)) {
			DataCompetitorPositionRaw o = (DataCompetitorPositionRaw)other;
			if (this.competitor_id.equals(o.competitor_id)
					&& this.position.equals(o.position))
				result = true;
		}
		return result;
	}
	@Override
	public int hashCode() {
		// Objects equal here share their base fields, so the base hash is enough to keep the hash
		// contract.
		return super.hashCode();
	}
	
	@Override
	public int id() {
		return 0x12;
	}
}

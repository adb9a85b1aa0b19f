/*
 * Carries a control point's identifier, its order number and a position, tagged with a sequence
 * number and time by the base class. The payload is written as the UUID, then the int order, then
 * the serialized position. The private buffer constructor reads the fields back in exactly that
 * order, so both sides must change together.
 */
package com.gallato.dataflow.lib.api.data;

import com.gallato.model.lib.api.ModelLocator;
import com.gallato.model.lib.api.data.IPosition;
import com.gallato.model.lib.api.data.IPositionFactory;
import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.nio.ByteBuffer;
import java.util.UUID;

public class ControlPosition extends IDataSequenceTime {

	private static final IPositionFactory positionFactory = ModelLocator.getPositionFactory();
	private final UUID controlPointId;
	private final int order;
	private final IPosition position;
	
	public ControlPosition(long seq, long millis, UUID cpId, int order, IPosition pos) {
		super(seq, millis);
		this.controlPointId = cpId; 
		this.order = order; 
		this.position = pos;
	}

	public ControlPosition(DataSequenceTimeBytes base) {
		this(base.getSequence(), base.getTime(), ByteBuffer.wrap(base.getBytes()));
	}

	private ControlPosition(long seq, long millis, ByteBuffer inBuf) {
		super(seq, millis);
		this.controlPointId = SerializationHelper.getUUID(inBuf);
		this.order = inBuf.getInt();
		this.position = ControlPosition.positionFactory
				.createCompressedPosition(inBuf);
	}

	public UUID getControlPointId() {
		return controlPointId;
	}
	
	public int getOrder() {
		return order;
	}

	public IPosition getPosition() {
		return position;
	}
	
	@Override
	protected void this_to_buffer(ByteBuffer outBuf) {
		SerializationHelper.putUUID(outBuf, this.controlPointId);
		outBuf.putInt(this.order);
		this.position.serialize(outBuf);
	}

	@Override
	public String toString() {
		return "ControlPointPosition " + super.toString() + ", CP-id "
				+ this.controlPointId + ", order " + this.order + ", pos "
				+ position;
	}

	@Override
	public boolean equals(Object other) {
		boolean result = false;
		if (other != null && other instanceof ControlPosition
				&& super.equals(other)) {
			ControlPosition c = (ControlPosition) other;
			if (this.controlPointId.equals(c.controlPointId)
					&& this.order == c.order
					&& this.position.equals(c.position)) {
				result = true;
			}
		}
		return result;
	}

	@Override
	public int hashCode() {
		// Uses only the base hash; objects equal here also have equal base fields, so the hash
		// contract holds.
		return super.hashCode();
	}

	@Override
	public int id() {
		return 0x14;
	}

	@Override
	protected int this_size() {
		// Fixed payload length: 16 bytes of UUID plus 4 for the order leaves 16 for the position,
		// matching the 32 that DataCompetitorPositionRaw reserves for a UUID and a position.
		return 36;
	}
}

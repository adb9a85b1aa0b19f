/*
 * Holds one point of a control: an id, lon, lat, a measure m, a timestamp and a static flag. It is
 * filled by the setters after the no-argument constructor, or read from a ByteBuffer in the order
 * serialize writes the fields. getSize reports the fixed length a caller reserves before
 * serialize.
 */
package com.gallato.model.lib.impl.route;

import com.gallato.model.lib.api.data.IPosition;
import com.gallato.model.lib.api.route.IControlPoint;
import com.gallato.model.lib.impl.data.Position;
import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * One mark of a control. Binary form: UUID id, double lon, double lat, double m, long timestamp,
 * int static flag (52 bytes).
 */
public class ControlPoint implements IControlPoint {
	/**
	 * The three doubles (24 bytes), the long (8) and the int flag (4) make 36 of the 52 bytes; the
	 * remaining 16 hold the UUID.
	 */
	private static final int SIZE = 52;

	private UUID id;
	private double lon;
	private double lat;
	private double m;
	private long timestamp;
	private boolean isStatic;

	public ControlPoint() {
	}

	public ControlPoint(ByteBuffer buffer) {
		this.id = SerializationHelper.getUUID(buffer);
		this.lon = buffer.getDouble();
		this.lat = buffer.getDouble();
		this.m = buffer.getDouble();
		this.timestamp = buffer.getLong();
		this.isStatic = SerializationHelper.getBoolean(buffer);
	}

	public int getSize() {
		return SIZE;
	}

	public void serialize(ByteBuffer buffer) {
		SerializationHelper.putUUID(buffer, id);
		buffer.putDouble(lon);
		buffer.putDouble(lat);
		buffer.putDouble(m);
		buffer.putLong(timestamp);
		buffer.putInt(isStatic ? 1 : 0);
	}

	/**
	 * The mark's stored position; a coordinate never given is Double.MAX_VALUE.
	 */
	@Override
	public IPosition getPosition() {
		// Builds a new Position on every call from timestamp, lon, lat and m; the other arguments
		// are zero or false.
		return new Position(timestamp, lon, lat, 0, 0, 0, m, false);
	}

	@Override
	public boolean isStatic() {
		return isStatic;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public void setM(double m) {
		this.m = m;
	}

	public void setIsStatic(boolean isStatic) {
		this.isStatic = isStatic;
	}

	public void setTimeStamp(long timestamp) {
		this.timestamp = timestamp;
	}
}

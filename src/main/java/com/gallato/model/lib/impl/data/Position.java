/*
 * Stores one timed position and converts it to and from a fixed 16-byte form. serialize and the
 * ByteBuffer constructor must read and write the fields in the same order: lon, lat, height,
 * speed, direction, flags. Time stamp and m stay outside that form, so a decoded position has both
 * at 0. Only m can change after construction, and attachments come from AbstractAttachable and are
 * not serialized.
 */
package com.gallato.model.lib.impl.data;

import com.gallato.model.lib.api.attachment.AbstractAttachable;
import com.gallato.model.lib.api.data.IPosition;

import java.nio.ByteBuffer;

/**
 * A timed position. Its 16-byte compressed form carries neither time nor m (they come with the
 * record around it): int lon and int lat in 1e-7 degrees, short height in m, unsigned short speed
 * in 0.01 km/h, unsigned short direction in 0.01 degrees, short flags (bit 0: GPS timing).
 */
public class Position extends AbstractAttachable implements IPosition {
	/**
	 * Two ints plus four shorts: 4 + 4 + 2 + 2 + 2 + 2 = 16 bytes, which getSize reports.
	 */
	private static final int SIZE = 16;
	/**
	 * Degrees are stored as integer multiples of 1e-7 degree; for example, 8.5 degrees becomes
	 * 85,000,000.
	 */
	private static final double DEGREE_UNITS = 1e7;

	private final long timestamp;
	private final double lon;
	private final double lat;
	private final double height;
	private final double direction;
	private final double speed;
	/**
	 * The only mutable field, set through setM, for example after a position is decoded.
	 */
	private double m;
	private final boolean gpsTiming;

	/**
	 * The argument order is direction then speed, which differs from IPositionFactory's speed then
	 * direction.
	 */
	public Position(long timestamp, double lon, double lat, double height, double direction, double speed) {
		// With this form m defaults to 0 and gpsTiming to false.
		this(timestamp, lon, lat, height, direction, speed, 0.0, false);
	}

	public Position(long timestamp, double lon, double lat, double height, double direction, double speed, double m,
			boolean gpsTiming) {
		this.timestamp = timestamp;
		this.lon = lon;
		this.lat = lat;
		this.height = height;
		this.direction = direction;
		this.speed = speed;
		this.m = m;
		this.gpsTiming = gpsTiming;
	}

	/**
	 * Reads the compressed form; time and m are 0.
	 */
	public Position(ByteBuffer buffer) {
		// The compressed form carries no time, so the time stamp is fixed at 0 for decoded
		// positions.
		this.timestamp = 0;
		this.lon = buffer.getInt() / DEGREE_UNITS;
		this.lat = buffer.getInt() / DEGREE_UNITS;
		this.height = buffer.getShort();
		// The mask undoes sign extension. For example, a stored 40000 reads as the short -25536,
		// masks back to 40000 and gives 400.00 km/h.
		this.speed = (buffer.getShort() & 0xFFFF) / 100.0;
		this.direction = (buffer.getShort() & 0xFFFF) / 100.0;
		// Only bit 0 of the flags short is read; any other bits are ignored.
		this.gpsTiming = (buffer.getShort() & 1) != 0;
		this.m = 0.0;
	}

	@Override
	public int getSize() {
		return SIZE;
	}

	@Override
	public void serialize(ByteBuffer buf) {
		// Rounds to the nearest 1e-7 degree; for example, 12.34567891 becomes 123456789.
		buf.putInt((int) Math.round(lon * DEGREE_UNITS));
		buf.putInt((int) Math.round(lat * DEGREE_UNITS));
		// Height outside the short range is pinned; for example, 40000 m is written as 32767.
		buf.putShort((short) clamp(height, Short.MIN_VALUE, Short.MAX_VALUE));
		// The value is clamped to 0..65535 and then cast to short. Values above 32767 are stored
		// as negative shorts and restored by the mask on read; for example, 400 km/h becomes
		// 40000.
		buf.putShort((short) clamp(speed * 100, 0, 0xFFFF));
		// Folds any angle into 0..360 before scaling. For example, -90 gives (-90 + 360) % 360 =
		// 270 and is written as 27000, while 359.999 rounds to 36000 and is clamped to 35999.
		buf.putShort((short) clamp(((direction % 360) + 360) % 360 * 100, 0, 35999));
		// Flags hold only the GPS timing bit.
		buf.putShort((short) (gpsTiming ? 1 : 0));
	}

	private static long clamp(double value, long min, long max) {
		// Rounds first and then bounds the result, and NaN becomes 0. For example, a speed of -5
		// km/h gives -500, which is clamped to 0.
		return Double.isNaN(value) ? 0 : Math.max(min, Math.min(max, Math.round(value)));
	}

	@Override
	public double getLongitude() {
		return lon;
	}

	@Override
	public double getLatitude() {
		return lat;
	}

	@Override
	public double getHeight() {
		return height;
	}

	@Override
	public double getSpeed() {
		return speed;
	}

	@Override
	public double getDirection() {
		return direction;
	}

	@Override
	public double getM() {
		return m;
	}

	@Override
	public void setM(double offset) {
		this.m = offset;
	}

	@Override
	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public boolean isGPSTiming() {
		return gpsTiming;
	}

	@Override
	public boolean before(IPosition pos) {
		return timestamp < pos.getTimestamp();
	}

	@Override
	public boolean before(long time) {
		return timestamp < time;
	}

	@Override
	public boolean after(IPosition pos) {
		return timestamp > pos.getTimestamp();
	}

	@Override
	public boolean after(long time) {
		return timestamp > time;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Position)) {
			return false;
		}
		Position p = (Position) o;
		// Every field takes part, including the mutable m, so setM can change whether two
		// positions are equal; attachments are not compared.
		return timestamp == p.timestamp && lon == p.lon && lat == p.lat && height == p.height
				&& direction == p.direction && speed == p.speed && Double.compare(m, p.m) == 0
				&& gpsTiming == p.gpsTiming;
	}

	@Override
	public int hashCode() {
		// Uses only the time stamp, lon and lat, which equal positions always share.
		return Long.hashCode(timestamp) * 31 + Double.hashCode(lon) * 17 + Double.hashCode(lat);
	}

	@Override
	public String toString() {
		return "Position(" + timestamp + ", " + lon + ", " + lat + ", h " + height + ", dir " + direction + ", speed "
				+ speed + ", m " + m + ")";
	}
}

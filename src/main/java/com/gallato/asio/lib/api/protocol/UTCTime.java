/*
 * Carries one int64 time in an 8-byte body; the same record serves as both the query and the
 * answer.
 */
package com.gallato.asio.lib.api.protocol;

import com.gallato.asio.lib.api.record.IRecord;

import java.nio.ByteBuffer;

/**
 * Server time query and answer. Body: int64 ms UTC (0 in a query).
 */
public class UTCTime implements IRecord {

	public static final int ID = 0x06000000;

	private final long time;

	public UTCTime(long time) {
		this.time = time;
	}

	/**
	 * Consumes the next 8 bytes at the buffer's position, without looking at the header.
	 */
	public UTCTime(ByteBuffer buffer) {
		this(buffer.getLong());
	}

	@Override
	public RecordInfo getHeader() {
		return new RecordInfo(ID, 8);
	}

	@Override
	public void toBuffer(ByteBuffer buffer) {
		buffer.putLong(time);
	}

	public long getTime() {
		return time;
	}

	@Override
	public String toString() {
		return "UTCTime " + time;
	}
}

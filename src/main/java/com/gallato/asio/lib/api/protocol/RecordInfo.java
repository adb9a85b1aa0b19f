package com.gallato.asio.lib.api.protocol;

import com.gallato.asio.lib.api.record.IRecordHeader;

/**
 * A record header: the id and the body size in bytes (the header itself not counted).
 */
public class RecordInfo implements IRecordHeader {

	private final int id;
	private final int size;

	public RecordInfo(int id, int size) {
		this.id = id;
		this.size = size;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public int getRecordSize() {
		return size;
	}

	@Override
	public String toString() {
		return String.format("0x%08x (%d bytes)", id, size);
	}
}

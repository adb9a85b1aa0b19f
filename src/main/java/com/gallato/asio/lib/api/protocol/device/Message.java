/*
 * Keeps a device record's header and body as they arrived, so getHeader and toBuffer send it on
 * exactly as received.
 */
package com.gallato.asio.lib.api.protocol.device;

import com.gallato.asio.lib.api.protocol.RecordInfo;
import com.gallato.asio.lib.api.record.IRecord;

import java.nio.ByteBuffer;

/**
 * A device message, kept as its raw body bytes.
 */
public class Message implements IRecord {

	private final RecordInfo info;
	private final byte[] bytes;

	public Message(RecordInfo info, ByteBuffer buffer) {
		this.info = info;
		// Copies exactly the body size from the header, so the buffer must still hold that many
		// bytes.
		this.bytes = new byte[info.getRecordSize()];
		buffer.get(bytes);
	}

	@Override
	public RecordInfo getHeader() {
		return info;
	}

	@Override
	public void toBuffer(ByteBuffer buffer) {
		buffer.put(bytes);
	}

	public byte[] getBytes() {
		return bytes;
	}

	@Override
	public String toString() {
		return "Device message " + info;
	}
}

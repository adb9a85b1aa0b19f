/*
 * Sums the sizes of every record first, allocates one buffer of exactly that total, writes each
 * header and body in order, then flips the buffer for writing.
 */
package com.gallato.asio.lib.api.record;

import com.gallato.asio.lib.api.protocol.GallaToProtocol;
import com.gallato.asio.lib.api.protocol.ProtocolException;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Collections;

/**
 * Encodes records, each as its header (int32 id, int32 body size) and body, into one buffer ready
 * to be written.
 */
public class RecordWriter {

	public static ByteBuffer allocate_and_encode(IRecord record) {
		return allocate_and_encode(Collections.singletonList(record));
	}

	public static ByteBuffer allocate_and_encode(Collection<? extends IRecord> records) {
		int total = 0;
		for (IRecord record : records) {
			// Each record costs 8 header bytes plus its body: a keep-alive takes 8 bytes, and a
			// UTCTime takes 16.
			total += GallaToProtocol.HEADER_SIZE + record.getHeader().getRecordSize();
		}
		final ByteBuffer buffer = ByteBuffer.allocate(total);
		for (IRecord record : records) {
			final IRecordHeader header = record.getHeader();
			buffer.putInt(header.getId());
			buffer.putInt(header.getRecordSize());
			final int start = buffer.position();
			record.toBuffer(buffer);
			// A body that does not match its header's size would break the framing of every later
			// record, so a mismatch is refused.
			if (buffer.position() - start != header.getRecordSize()) {
				throw new ProtocolException("Record " + header + " wrote " + (buffer.position() - start) + " bytes");
			}
		}
		buffer.flip();
		return buffer;
	}
}

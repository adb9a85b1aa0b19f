package com.gallato.asio.lib.api.protocol;

import com.gallato.asio.lib.api.record.IRecordHeader;

/**
 * The framing of the TCP protocol. A record is an 8-byte header, int32 id then int32 body size
 * (big-endian), followed by the body. The top byte of the id selects the record family, the low 16
 * bits of a live record carry its type or handle.
 */
public final class GallaToProtocol {

	public static final int HEADER_SIZE = 8;

	/** Larger bodies are refused as corrupt. */
	public static final int MAX_RECORD_SIZE = 64 * 1024 * 1024;

	/** Keep-alive record: this id and an empty body. Readers drop it. */
	public static final int KEEP_ALIVE_ID = 0x05000000;

	private GallaToProtocol() {
	}

	/**
	 * The type (or handle) held in the low 16 bits of the id.
	 */
	public static int getType(IRecordHeader header) {
		return header.getId() & 0xffff;
	}
}

package com.gallato.asio.lib.api.record;

import java.nio.ByteBuffer;

/**
 * Decodes a record body. The buffer starts at the body and its limit is the body's end. An id the
 * factory does not know gives null.
 */
public interface IRecordFactory {

	IRecord read(IRecordHeader header, ByteBuffer buffer);

}

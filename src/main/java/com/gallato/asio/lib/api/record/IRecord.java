package com.gallato.asio.lib.api.record;

import java.nio.ByteBuffer;

/**
 * A record that can be written: toBuffer writes exactly getHeader().getRecordSize() bytes.
 */
public interface IRecord {

	IRecordHeader getHeader();

	void toBuffer(ByteBuffer buffer);

}

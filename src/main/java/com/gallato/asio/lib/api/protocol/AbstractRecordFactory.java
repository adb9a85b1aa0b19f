/*
 * Adapts any header to a RecordInfo before passing the body on, so subclasses decode against one
 * concrete header type.
 */
package com.gallato.asio.lib.api.protocol;

import com.gallato.asio.lib.api.record.IRecord;
import com.gallato.asio.lib.api.record.IRecordFactory;
import com.gallato.asio.lib.api.record.IRecordHeader;

import java.nio.ByteBuffer;

/**
 * A record factory that sees the header as a RecordInfo.
 */
public abstract class AbstractRecordFactory implements IRecordFactory {

	@Override
	public IRecord read(IRecordHeader header, ByteBuffer buffer) {
		// A header that is already a RecordInfo is passed as is; any other is copied by its id and
		// size.
		return fromBuffer(header instanceof RecordInfo ? (RecordInfo) header
				: new RecordInfo(header.getId(), header.getRecordSize()), buffer);
	}

	public abstract IRecord fromBuffer(RecordInfo info, ByteBuffer buffer);
}

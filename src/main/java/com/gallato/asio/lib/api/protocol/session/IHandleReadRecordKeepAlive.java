package com.gallato.asio.lib.api.protocol.session;

import com.gallato.asio.lib.api.record.IRecord;

public interface IHandleReadRecordKeepAlive {

	/**
	 * Every record except keep-alives. The record is null when the factory does not know its id.
	 */
	void handle_read_record_keep_alive(IRecord record);

}

package com.gallato.asio.lib.api.record;

import com.gallato.asio.lib.api.IOMessageCode;

public interface IHandleReadRecord {

	/**
	 * The record is null when the code is not OK or the factory does not know its id.
	 */
	void handle_read_record(IRecord record, IOMessageCode code);

}

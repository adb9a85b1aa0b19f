package com.gallato.asio.lib.api.protocol.session;

import com.gallato.asio.lib.api.IOMessageCode;

public interface IHandleKeepAliveError {

	enum KeepAliveError {
		/** Nothing was read for the whole time-out. */
		ReadTimeout,
		/** Reading failed; the code tells why. */
		ReadError,
		/** Writing failed; the code tells why. */
		WriteError
	}

	void handle_keep_alive_error(IOMessageCode code, KeepAliveError reason);

}

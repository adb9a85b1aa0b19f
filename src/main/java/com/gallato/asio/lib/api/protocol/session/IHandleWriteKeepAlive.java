/*
 * Receives the result code of one write queued through WriterKeepAlive.
 */
package com.gallato.asio.lib.api.protocol.session;

import com.gallato.asio.lib.api.IOMessageCode;

public interface IHandleWriteKeepAlive {

	void handle_write_keep_alive(IOMessageCode code);

}

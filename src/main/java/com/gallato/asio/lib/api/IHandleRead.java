/*
 * Callback for a stream read; its code is OK only on success.
 */
package com.gallato.asio.lib.api;

public interface IHandleRead {

  void handle_read(IOMessageCode mc);

}

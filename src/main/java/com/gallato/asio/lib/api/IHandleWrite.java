/*
 * Callback for a stream write; its code is OK only on success.
 */
package com.gallato.asio.lib.api;

public interface IHandleWrite {

  void handle_write(IOMessageCode mc);

}

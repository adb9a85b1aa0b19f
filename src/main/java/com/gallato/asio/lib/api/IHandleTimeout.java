/*
 * Callback for a timeout; its code is OK only on success.
 */
package com.gallato.asio.lib.api;

public interface IHandleTimeout {

  void handle_timeout(IOMessageCode mc);

}

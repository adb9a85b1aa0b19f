/*
 * Callback for a connect attempt; its code is OK only on success.
 */
package com.gallato.asio.lib.api;

public interface IHandleConnect {

  void handle_connect(IOMessageCode mc);

}

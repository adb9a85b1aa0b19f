/*
 * Callback for a send; its code is OK only on success.
 */
package com.gallato.asio.lib.api;

public interface IHandleSend {

  void handle_send(IOMessageCode mc);

}

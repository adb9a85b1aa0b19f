/*
 * Callback given a TCPSocket and a code that is OK only on success.
 */
package com.gallato.asio.lib.api;

public interface IHandleAccept {

  void handle_accept(TCPSocket socket, IOMessageCode mc);

}

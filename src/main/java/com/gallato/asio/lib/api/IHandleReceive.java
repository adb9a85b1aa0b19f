/*
 * Callback for a receive, given the code and the sender's address.
 */
package com.gallato.asio.lib.api;

import java.net.SocketAddress;

public interface IHandleReceive {

  void handle_receive(IOMessageCode mc, SocketAddress sender);

}

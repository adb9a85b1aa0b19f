/*
 * Pairs a caller's buffer with a receive handler and records the sender through setSender.
 * callHandler passes the result code and that sender, which stays null if setSender was never
 * called.
 */
package com.gallato.asio.lib.api;

import java.net.SocketAddress;
import java.nio.ByteBuffer;

class ReceiveTask extends ATaskObject {

  private SocketAddress sender;

  private final ByteBuffer buffer;

  private final IHandleReceive handler;

  ReceiveTask(final ByteBuffer buffer, final int priority, final IHandleReceive handler) {
    super(priority);
    this.sender = null;
    this.buffer = buffer;
    this.handler = handler;
  }

  ByteBuffer getBuffer() {
    return this.buffer;
  }

  void setSender(SocketAddress sender) {
    this.sender = sender;
  }

  void callHandler() {
    this.handler.handle_receive(getIOError(), this.sender);
  }

}

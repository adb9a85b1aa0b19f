/*
 * Holds one send's buffer and destination address, read through getBuffer and getAddress, with the
 * handler that callHandler later gives the stored result code.
 */
package com.gallato.asio.lib.api;

import java.net.SocketAddress;
import java.nio.ByteBuffer;

class SendTask extends ATaskObject {

  private final ByteBuffer buffer;

  private final SocketAddress address;

  private final IHandleSend handler;

  SendTask(final ByteBuffer buffer,
               final SocketAddress address,
               final int priority,
               final IHandleSend handler) {
    super(priority);
    this.buffer = buffer;
    this.address = address;
    this.handler = handler;
  }

  ByteBuffer getBuffer() {
    return this.buffer;
  }

  SocketAddress getAddress() {
    return this.address;
  }

  void callHandler() {
    this.handler.handle_send(getIOError());
  }

}

/*
 * Pairs a caller's buffer, exposed through getBuffer, with a read handler; callHandler passes the
 * handler nothing but the stored result code.
 */
package com.gallato.asio.lib.api;

import java.nio.ByteBuffer;

class ReadTask extends ATaskObject {

  private final ByteBuffer buffer;

  private final IHandleRead handler;

  ReadTask(ByteBuffer buffer, int priority, final IHandleRead handler) {
    super(priority);
    this.buffer = buffer;
    this.handler = handler;
  }

  ByteBuffer getBuffer() {
    return this.buffer;
  }

  void callHandler() {
    this.handler.handle_read(getIOError());
  }

}

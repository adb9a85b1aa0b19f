package com.gallato.asio.lib.api;

import java.nio.ByteBuffer;

/**
 * Pending write of the whole buffer. The handler receives only the result code.
 */
class WriteTask extends ATaskObject {

  private final ByteBuffer buffer;

  private final IHandleWrite handler;

  WriteTask(final ByteBuffer buffer, final int priority, final IHandleWrite handler) {
    super(priority);
    this.buffer = buffer;
    this.handler = handler;
  }

  ByteBuffer getBuffer() {
    return this.buffer;
  }

  void callHandler() {
    this.handler.handle_write(getIOError());
  }

}

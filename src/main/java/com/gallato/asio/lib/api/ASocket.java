package com.gallato.asio.lib.api;

import java.nio.channels.SelectionKey;

/**
 * A channel registered with the IOService. The key's attachment is a ConnectTask while connecting
 * and the socket itself afterwards. Cancelling is permanent: pending tasks complete with
 * OPERATION_CANCELLED and the channel is closed.
 */
public abstract class ASocket
  extends AsyncObject {

  private SelectionKey key = null;

  private boolean cancelled = false;

  ASocket(final IOService io_service) {
    super(io_service);
  }

  ASocket(final IOService io_service, final int priority) {
    super(io_service, priority);
  }

  SelectionKey getKey() {
    return this.key;
  }

  void setKey(final SelectionKey key) {
    this.key = key;
  }

  public boolean cancelled() {
    return this.cancelled;
  }

  public void cancel() {
    if (this.cancelled) return;
    this.cancelled = true;
    retrieveTasksAndClear(IOMessageCode.OPERATION_CANCELLED);
    if (this.key != null) {
      final Object attachment = this.key.attachment();
      if (attachment instanceof ConnectTask) {
        this.ioservice.callbackAdd((ConnectTask) attachment, IOMessageCode.OPERATION_CANCELLED);
      }
      this.ioservice.cancelKey(this.key);
      this.key = null;
    }
  }

  /**
   * The channel can take more bytes (IO thread).
   */
  abstract void writeReady();

  /**
   * The channel has bytes or reached its end (IO thread).
   */
  abstract void readReady();

  /**
   * Queues every pending task with the code and forgets them.
   */
  abstract void retrieveTasksAndClear(IOMessageCode mc);

}

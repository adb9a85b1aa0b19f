/*
 * Keeps one FIFO queue of pending reads and one of pending writes and sets the selection key's
 * interest ops from which queues hold tasks. readReady and writeReady, run when the channel is
 * ready, work on the head of their queue as far as the channel allows. They hand finished or
 * failed tasks to ioservice.callbackAdd with a result code. failAll hands over every task in a
 * queue with one code and then empties it; cancelling goes through it.
 */
package com.gallato.asio.lib.api;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayDeque;
import java.util.Queue;

/**
 * A connected stream socket. read fills the whole buffer before its handler runs; write sends the
 * whole buffer. Reads and writes each complete in the order they were asked for. All calls are
 * made on the IO thread.
 */
public abstract class AConnectedSocket
  extends ASocket {

  private final Queue<ReadTask> reads = new ArrayDeque<ReadTask>();

  private final Queue<WriteTask> writes = new ArrayDeque<WriteTask>();

  AConnectedSocket(final IOService io_service) {
    super(io_service);
  }

  AConnectedSocket(final IOService io_service, final int priority) {
    super(io_service, priority);
  }

  public void write(final ByteBuffer buffer, final IHandleWrite handler) {
    final WriteTask task = new WriteTask(buffer, getDefaultPriority(), handler);
    // A cancelled socket, or one whose key is missing, invalid or attached to something else,
    // never queues the task but hands it straight to callbackAdd with that code.
    final IOMessageCode mc = checkConnected();
    if (!mc.isOK()) {
      this.ioservice.callbackAdd(task, mc);
    } else if (!buffer.hasRemaining()) {
      this.ioservice.callbackAdd(task, IOMessageCode.OK);
    } else {
      this.writes.add(task);
      updateInterest();
    }
  }

  public void read(final ByteBuffer buffer, final IHandleRead handler) {
    read(buffer, handler, getDefaultPriority());
  }

  public void read(final ByteBuffer buffer, final IHandleRead handler, final int priority) {
    // Read priorities are capped at MAX_USER_PRIORITY; write always uses the default priority.
    final ReadTask task = new ReadTask(buffer, Math.min(priority, ATaskObject.MAX_USER_PRIORITY), handler);
    final IOMessageCode mc = checkConnected();
    if (!mc.isOK()) {
      this.ioservice.callbackAdd(task, mc);
    } else if (!buffer.hasRemaining()) {
      this.ioservice.callbackAdd(task, IOMessageCode.OK);
    } else {
      this.reads.add(task);
      updateInterest();
    }
  }

  private IOMessageCode checkConnected() {
    if (cancelled()) return IOMessageCode.OPERATION_CANCELLED;
    final SelectionKey k = getKey();
    // While the key's attachment is anything but this socket, such as a ConnectTask during
    // connecting, the socket counts as not connected.
    if (k == null || !k.isValid() || k.attachment() != this) return IOMessageCode.NOT_CONNECTED;
    return IOMessageCode.OK;
  }

  private void updateInterest() {
    final SelectionKey k = getKey();
    if (k != null && k.isValid()) {
      // OP_READ is set only while reads wait and OP_WRITE only while writes wait, so with both
      // queues empty the key asks for nothing.
      k.interestOps((this.reads.isEmpty() ? 0 : SelectionKey.OP_READ)
          | (this.writes.isEmpty() ? 0 : SelectionKey.OP_WRITE));
    }
  }

  /**
   * Writes as much as the channel takes. A write left unfinished completes at
   * FRAGMENTED_WRITE_PRIORITY, ahead of user callbacks.
   */
  void writeReady() {
    final SocketChannel ch = (SocketChannel) getKey().channel();
    try {
      while (!this.writes.isEmpty()) {
        final WriteTask task = this.writes.peek();
        this.ioservice.totalWrote += ch.write(task.getBuffer());
        // The channel took only part of the buffer; the task stays at the head so later writes
        // cannot overtake it.
        if (task.getBuffer().hasRemaining()) {
          task.setPriority(ATaskObject.FRAGMENTED_WRITE_PRIORITY);
          break;
        }
        this.writes.poll();
        this.ioservice.callbackAdd(task, IOMessageCode.OK);
      }
    } catch (IOException e) {
      failAll(this.writes, IOMessageCode.WRITE_ERROR);
    }
    updateInterest();
  }

  /**
   * Fills the pending read buffers in order. The end of the stream fails every pending read.
   */
  void readReady() {
    final SocketChannel ch = (SocketChannel) getKey().channel();
    try {
      while (!this.reads.isEmpty()) {
        final ReadTask task = this.reads.peek();
        final int n = ch.read(task.getBuffer());
        // A negative count means the stream has ended; every pending read, even a partly filled
        // head, gets END_OF_STREAM.
        if (n < 0) {
          failAll(this.reads, IOMessageCode.END_OF_STREAM);
          break;
        }
        this.ioservice.totalRead += n;
        // A read of 0 bytes or a partial fill leaves the head in place until the next readReady.
        if (task.getBuffer().hasRemaining()) break;
        this.reads.poll();
        this.ioservice.callbackAdd(task, IOMessageCode.OK);
      }
    } catch (IOException e) {
      failAll(this.reads, IOMessageCode.READ_ERROR);
    }
    updateInterest();
  }

  private <T extends ATaskObject> void failAll(final Queue<T> tasks, final IOMessageCode mc) {
    for (T task : tasks) {
      this.ioservice.callbackAdd(task, mc);
    }
    tasks.clear();
  }

  void retrieveTasksAndClear(final IOMessageCode mc) {
    failAll(this.reads, mc);
    failAll(this.writes, mc);
  }

}

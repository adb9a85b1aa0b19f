/*
 * Listens on one port and produces one accepted TCPSocket per accept call. The first call binds a
 * non-blocking server channel and registers it for OP_ACCEPT with the AcceptTask attached. After
 * each accept the key goes idle, and the next call re-arms it with a new task. Every outcome,
 * refusals included, reaches the handler through the IO service's callback queue rather than as an
 * exception.
 */
package com.gallato.asio.lib.api;

import com.gallato.util.lib.api.autolog.Logger;

import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;

public class Acceptor
  extends AsyncObject
{

  private static final Logger LOGGER = Logger.getLogger(Acceptor.class);

  private SelectionKey key;

  private boolean cancelled;

  private final int port;

  public Acceptor(final IOService io_service, final int port) {
    super(io_service);
    this.key = null;
    this.cancelled = false;
    this.port = port;
  }

  public Acceptor(final IOService io_service, final int port, final int priority) {
    super(io_service, priority);
    this.key = null;
    this.cancelled = false;
    this.port = port;
  }

  public void accept(final IHandleAccept handler) {
    if (handler == null) return;
    final AcceptTask task = new AcceptTask(this, new TCPSocket(this.ioservice, getDefaultPriority()),
        this.port, getDefaultPriority(), handler);
    // Cancellation is permanent: every later call fails at once with OPERATION_CANCELLED.
    if (this.cancelled) {
      this.ioservice.callbackAdd(task, IOMessageCode.OPERATION_CANCELLED);
    } else if (this.key == null) {
      ServerSocketChannel ch = null;
      try {
        ch =  ServerSocketChannel.open();
        ch.configureBlocking(false);
        // Binds the wildcard address on the given port; a port already in use ends in the catch as
        // BIND_ERROR.
        ch .socket().bind(new InetSocketAddress(task.getPort()));
        this.key = this.ioservice.register_channel(ch, SelectionKey.OP_ACCEPT, task);
      } catch (Exception e) {
        LOGGER.error("Error creating the server socket", e);
        if (ch != null) {
          try { ch.close(); } catch (Exception e2) { /* nothing to do here! */ }
        }
        this.ioservice.callbackAdd(task, IOMessageCode.BIND_ERROR);
      }
    } else {
      if (this.key .isValid()) {
        // Interest 0 means do_accept finished the previous task, so the key can take this one;
        // otherwise a task is still pending.
        if (key.interestOps() == 0) {
          key.interestOps(SelectionKey.OP_ACCEPT);
          key.attach(task);
        } else {
          this.ioservice.callbackAdd(task, IOMessageCode.ALREADY_ACCEPTING);
        }
      } else {
        this.ioservice.callbackAdd(task, IOMessageCode.CHANNEL_CLOSED);
      }
    }
  }

  public int getPort() {
    return this.port;
  }

  public void cancel() {
    if (this.key != null && this.key.isValid()) {
      final Object attachment = key.attachment();
      // A pending task gets OPERATION_CANCELLED before cancelKey detaches it and closes the server
      // channel.
      if (attachment != null) {
        this.ioservice.callbackAdd((AcceptTask) attachment, IOMessageCode.OPERATION_CANCELLED);
      }
      this.ioservice.cancelKey(key);
      this.key = null;
    }
    this.cancelled = true;
  }

  public boolean isCancelled() {
    return this.cancelled;
  }

}

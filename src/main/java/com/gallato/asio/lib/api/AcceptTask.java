/*
 * Carries one pending accept from an Acceptor. When the selector reports the server channel
 * acceptable, IOService.processKeys calls do_accept, which moves the connection into the waiting
 * TCPSocket and queues this task with a result code. callHandler later gives the handler that
 * socket and code.
 */
package com.gallato.asio.lib.api;

import java.nio.channels.ClosedChannelException;
import java.nio.channels.NotYetBoundException;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

class AcceptTask extends ATaskObject {

  private final IHandleAccept handler;

  private final Acceptor acceptor;

  private final TCPSocket socket;

  private final int port;

  AcceptTask(final Acceptor acceptor,
             final TCPSocket socket,
             final int port,
             final int priority,
             final IHandleAccept handler) {
    super(priority);
    this.acceptor = acceptor;
    this.socket = socket;
    this.port = port;
    this.handler = handler;
  }

  void callHandler() {
    this.handler.handle_accept(this.socket, getIOError());
  }

  void do_accept(final SelectionKey k) {

    final ServerSocketChannel ch = ((ServerSocketChannel)k.channel());
    final IOService ios = this.socket.getIOService();
    IOMessageCode mc = IOMessageCode.OK;
    SocketChannel c = null;

    try {

      // try to accept the socket
      c = ch.accept();
      c.configureBlocking(false);

      // register our TCPSocket object as the attachment so we can do
      // proper error handling, etc.
      final SelectionKey nk = ios.register_channel(c, 0, this.socket);
      // The client key starts with interest 0, so anyActiveKeys ignores it until interest is set.
      // The server key is then cleared of interest and attachment, which leaves it idle so
      // Acceptor.accept can re-arm it with the next task.
      this.socket.setKey(nk);

      // remove ourselves
      k.interestOps(0);
      // we're done with our chain
      k.attach(null);

    } catch (ClosedChannelException e) {
      mc = IOMessageCode.CHANNEL_CLOSED;
    } catch (NotYetBoundException e) {
      mc = IOMessageCode.NOT_BOUND;
    } catch (SecurityException e) {
      mc = IOMessageCode.SECURITY_ERROR;
    } catch (Exception e) {
      mc = IOMessageCode.ACCEPT_ERROR;
    }

    // On any failure the server key is cancelled and its channel closed, so later Acceptor.accept
    // calls find it invalid and get CHANNEL_CLOSED. A partly accepted client channel is closed
    // too.
    if (!mc.isOK()) {
      ios.cancelKey(k);
      if (c != null) {
        try { c.close(); } catch (Exception ignored) { }
      }
    }

    ios.callbackAdd(this, mc);

  }

  public Acceptor getAcceptor() {
    return this.acceptor;
  }

  public int getPort() {
    return this.port;
  }

}

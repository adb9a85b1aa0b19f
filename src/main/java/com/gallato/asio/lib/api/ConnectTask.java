/*
 * Carries one pending TCP connect. When the selector reports the channel connectable,
 * IOService.processKeys calls do_connect, which finishes the connection and queues this task with
 * the result for callHandler to report.
 */
package com.gallato.asio.lib.api;

import java.net.SocketAddress;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NoConnectionPendingException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

class ConnectTask extends ATaskObject {

  private final TCPSocket socket;

  private final SocketAddress address;

  private final IHandleConnect handler;

  ConnectTask(final TCPSocket socket,
              final SocketAddress address,
              final int priority,
              final IHandleConnect handler) {
    super(priority);
    this.socket = socket;
    this.address = address;
    this.handler = handler;
  }

  SocketAddress getAddress() {
    return this.address;
  }

  void callHandler() {
    this.handler.handle_connect(getIOError());
  }

  void do_connect(final SelectionKey k) {
    IOMessageCode mc;
    final SocketChannel ch = ((SocketChannel)k.channel());
    final IOService ios = socket.getIOService();
    try {
      // A false return means the connection is still in progress, and it is reported as
      // CONNECT_ERROR with no further wait.
      if (ch.finishConnect()) {
        mc = IOMessageCode.OK;
      } else {
        mc = IOMessageCode.CONNECT_ERROR;
      }
    } catch (NoConnectionPendingException e) {
      mc = IOMessageCode.NOT_CONNECTING;
    } catch (ClosedChannelException e) {
      mc = IOMessageCode.CHANNEL_CLOSED;
    } catch (Exception e) {
      mc = IOMessageCode.CONNECT_ERROR;
    }
    if (mc.isOK()) {
      // The attachment switches from this task to the socket, so later readiness on this key
      // reaches the socket and TCPSocket.connect reports ALREADY_CONNECTED.
      k.interestOps(0);
      k.attach(this.socket);
    } else {
      this.socket.setKey(null);
      ios.cancelKey(k);
    }
    ios.callbackAdd(this, mc);
  }

}

/*
 * Client TCP socket. connect starts a non-blocking connection and registers it for OP_CONNECT, and
 * ConnectTask carries the result back through the IO service's callback queue. Sockets made by an
 * Acceptor already hold a key.
 */
package com.gallato.asio.lib.api;

import java.net.SocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

public class TCPSocket
  extends AConnectedSocket {

  public TCPSocket(final IOService io_service) {
    super(io_service);
  }

  public TCPSocket(final IOService io_service, final int priority) {
    super(io_service, priority);
  }

  public void connect (final SocketAddress sa, final IHandleConnect h) {
    final ConnectTask task = new ConnectTask(this, sa, getDefaultPriority(), h);
    if (cancelled()) {
      this.ioservice.callbackAdd(task, IOMessageCode.OPERATION_CANCELLED);
    } else {
      final SelectionKey k = getKey();
      // No key yet: open a fresh channel; a failure at any step closes it and reports
      // OPEN_CHANNEL_ERROR.
      if (k == null) {
        SocketChannel ch = null;
        try {
          ch =  SocketChannel.open();
          ch.configureBlocking(false);
          ch.connect(task.getAddress());
          setKey(this.ioservice.register_channel(ch, SelectionKey.OP_CONNECT, task));
        } catch (Exception e) {
          if (ch != null) {
            try { ch.close(); } catch (Exception e2) { /* nothing to do here! */ }
          }
          this.ioservice.callbackAdd(task, IOMessageCode.OPEN_CHANNEL_ERROR);
        }
      } else if (k.isValid()) {
        // A key still holding a ConnectTask is in the middle of connecting; any other attachment,
        // such as the socket after a successful connect, means already connected.
        this.ioservice.callbackAdd(task, (k.attachment() instanceof ConnectTask
                        ? IOMessageCode.ALREADY_CONNECTING : IOMessageCode.ALREADY_CONNECTED));
      } else {
        this.ioservice.callbackAdd(task, IOMessageCode.CHANNEL_CLOSED);
      }
    }
  }

}

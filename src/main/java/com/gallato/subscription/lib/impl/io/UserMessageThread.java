/*
 * Delivers queued user messages one at a time on a single background thread, in the order they
 * were added. Producers call addMessage from any thread; the queue is guarded by lock, whose
 * notifyAll wakes the worker. startLive and startStored each switch on a delivery mode and start
 * the thread for the first mode switched on. The worker clears a mode only when it reaches the
 * matching stop message, and it exits once both modes are off.
 */
package com.gallato.subscription.lib.impl.io;

import com.gallato.util.lib.api.autolog.Logger;

import java.util.LinkedList;

/**
 * Thread that handles the messages to the user. This class hosts a buffer of
 * messages that are sent in order
 * 
 */
public class UserMessageThread extends Thread {

  private static final Logger LOGGER = Logger.getLogger(UserMessageThread.class);

  /**
   * Set by startLive and cleared by the worker when it handles a LIVE_STOPPED message; while
   * false, LIVE messages are logged instead of delivered.
   */
  private boolean isLiveRunning;

  private boolean isStoredRunning;

  /**
   * Guards fifo and the flag checks in the start methods; the worker waits on it and addMessage
   * notifies it.
   */
  private final Object lock = new Object();

  private final LinkedList<IUserMessage> fifo = new LinkedList<IUserMessage>();

  public UserMessageThread() {
    setName("Send messages");
  }

  /**
   * Send a message to the user
   * 
   * @param pMessage
   *          is the message of the user
   */
  public void addMessage(final IUserMessage pMessage) {
    synchronized (lock) {
      fifo.addLast(pMessage);
      lock.notifyAll();
    }
  }

  @Override
  public void run() {
    while (isRunning()) {
      // Wait for messages
      synchronized (lock) {
        // Blocks until a message arrives; an interrupt is swallowed and the condition is simply
        // checked again.
        while (isRunning() && fifo.isEmpty()) {
          try {
            lock.wait();
          } catch (InterruptedException e) {
          }
        }
      }

      // Takes the lock only to poll, so sendMessage runs without holding lock and producers are
      // not held up by slow deliveries.
      while (isRunning()) {
        final IUserMessage userMessage = pollFirst();
        if (userMessage == null) {
          break;
        }
        // A LIVE or STORED message whose mode is off falls through every branch to the final one
        // and is logged, not sent.
        if (IUserMessage.UserMessageType.LIVE.equals(userMessage.getMessageType()) & isLiveRunning) {
          userMessage.sendMessage();
        } else if (IUserMessage.UserMessageType.STORED.equals(userMessage.getMessageType()) & isStoredRunning) {
          userMessage.sendMessage();
        } else if (IUserMessage.UserMessageType.ALWAYS_SENT.equals(userMessage.getMessageType())) {
          userMessage.sendMessage();
        } else if (IUserMessage.UserMessageType.STORED_STOPPED.equals(userMessage.getMessageType())) {
          // The flag is cleared before sending, so any STORED message queued after this one is
          // logged instead; once both flags are false the loops end.
          isStoredRunning = false;
          userMessage.sendMessage();
        } else if (IUserMessage.UserMessageType.LIVE_STOPPED.equals(userMessage.getMessageType())) {
          isLiveRunning = false;
          userMessage.sendMessage();
        } else {
          LOGGER.error("User message with type " + userMessage.getMessageType() + " won't be processed");
        }
      }
    }
    // Clean the fifo, avoid messages hanging
    while (true) {
      // Runs after both modes have stopped: leftover messages are dropped with a warning, except
      // ALWAYS_SENT ones, which are still delivered.
      final IUserMessage userMessage = pollFirst();
      if (userMessage == null) {
        break;
      } else if (IUserMessage.UserMessageType.ALWAYS_SENT.equals(userMessage.getMessageType())) {
        userMessage.sendMessage();
      } else {
        LOGGER.warn("User message with type " + userMessage.getMessageType() + " won't be processed");
      }
    }
  }

  private IUserMessage pollFirst() {
    synchronized (lock) {
      if (fifo.size() > 0) {
        return fifo.pollFirst();
      }
    }
    return null;
  }

  private boolean isRunning() {
    return isLiveRunning || isStoredRunning;
  }

  /**
   * Start processing messages to the user of the LIVE data
   */
  public void startLive() {
    synchronized (lock) {
      if (this.isLiveRunning) {
        return;
      }
      this.isLiveRunning = true;
      // The thread is started only for the first mode switched on; if the other mode is already
      // on, the worker is running and just starts delivering this mode's messages.
      if (!this.isStoredRunning) {
        super.start();
      }
    }
  }

  /**
   * Start processing messages to the user of the stored data
   */
  public void startStored() {
    synchronized (lock) {
      if (this.isStoredRunning) {
        return;
      }
      this.isStoredRunning = true;
      if (!this.isLiveRunning) {
        super.start();
      }
    }
  }
}

/*
 * Single-threaded event loop. run blocks on an NIO selector, turns ready keys and expired timers
 * into tasks on a priority queue, then runs the handlers of the highest-priority tasks before it
 * selects again. Other threads add work through addCustomCallback, which wakes the selector. The
 * loop ends when cancel or an error changes the run code, or when nothing is left to wait for. The
 * shutdown then fails outstanding timers and channel operations with that code, runs every queued
 * handler and closes the selector.
 */
package com.gallato.asio.lib.api;

import com.gallato.util.lib.api.autolog.Logger;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.spi.AbstractSelectableChannel;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;

public class IOService implements Runnable {

  private static final Logger LOGGER = Logger.getLogger(IOService.class);

  private final PriorityBlockingQueue<ATaskObject> callbackQueue;

  private final TimerQueue timers;

  private final Selector selector;

  private Thread ioThread;

  private IOMessageCode runMessageCode;

  protected long totalWrote;

  protected long totalRead;

  /**
   * This is the default priority for user initiated callbacks
   */
  private static final int PRIORITY_CALLBACK = 0;

  private static Selector makeSelector () {
    try {
      System.setProperty("java.net.preferIPv6Addresses", "false");
      return Selector.open();
    } catch (Exception e) {
      return null;
    }
  }

  public IOService() {
    this.callbackQueue = new PriorityBlockingQueue<ATaskObject>();
    this.timers = new TimerQueue();
    this.ioThread = null;
    this.runMessageCode = IOMessageCode.OK;
    this.totalWrote = 0;
    this.totalRead = 0;
    this.selector = makeSelector();
    // Without a selector the run code is already not OK, so run skips its loop and goes straight
    // to shutdown.
    if (this.selector == null) {
      this.runMessageCode = IOMessageCode.OPEN_SELECTOR_ERROR;
    }
  }

  void addTimeout(Timer t) {
    this.timers.add(t);
  }

  void changedTimeout(Timer t) {
    this.timers.changed(t);
  }

  void cancel_timer(Timer timer, TimerTask task) {
    timers.remove(timer);
    callbackAdd(task, IOMessageCode.OPERATION_CANCELLED);
  }

  SelectionKey register_channel(AbstractSelectableChannel c, int op, Object attachment)
    throws ClosedChannelException {
      return c.register(this.selector, op, attachment);
  }

  private long setupTimeouts() {

    if (timers.isEmpty()) return -1;

    long ms = timers.peek().getExpireTime() - System.currentTimeMillis();

    // A result of -1 means no timers and an unbounded select. Otherwise the wait is clamped to 0
    // through one hour: a timer already past gives 0 and selectNow, and one due in 90 minutes
    // gives 3,600,000 ms, after which the loop recomputes.
    if (ms < 0) {
      ms = 0;
    } else if (ms > 3600*1000) {
      ms = 3600*1000;
    }
    return ms;

  }

  private void processTimeouts() {

    final long cm = System.currentTimeMillis();

    // Stops at the first head timer not yet due. getTask clears each expired timer's handler, and
    // the handler is queued with OK.
    while (!timers.isEmpty() && timers.peek().getExpireTime() <= cm) {
      callbackAdd(timers.poll().getTask(), IOMessageCode.OK);
    }

  }

  private void processKeys() {
    for (final Iterator<SelectionKey> it = this.selector.selectedKeys().iterator(); it.hasNext();) {
      final SelectionKey k = it.next();
      // Each key must be removed from the selected set, or it stays reported after the next
      // select.
      it.remove();
      if (!k.isValid()) continue;
      if (k.isConnectable()) {
        ((ConnectTask)k.attachment()).do_connect(k);
      } else if (k.isAcceptable()) {
        ((AcceptTask)k.attachment()).do_accept(k);
      } else if (k.isWritable() || k.isReadable()) {
        final ASocket s = (ASocket)k.attachment();
        if (k.isWritable()) s.writeReady();
        // Validity is checked again before isReadable, which throws CancelledKeyException on a
        // cancelled key.
        if (k.isValid() && k.isReadable()) s.readReady();
      }
    }
  }

  void callbackAdd(ATaskObject task, IOMessageCode mc) {
    task.setIOError(mc);
    synchronized (this.callbackQueue) {
      this.callbackQueue.add(task);
    }
  }

  private int findHighestPriorityTask() {
    synchronized (this.callbackQueue) {
      // An empty queue yields Integer.MIN_VALUE, for which callHandlers finds nothing to take.
      return this.callbackQueue.isEmpty() ?
          Integer.MIN_VALUE : this.callbackQueue.peek().getPriority();
    }
  }

  private void callHandlers(final int pr) {
    final List<ATaskObject> ls = new LinkedList<>();
    synchronized (this.callbackQueue) {
      while (!this.callbackQueue.isEmpty()) {
        // Takes every task at or above pr. With pr set to the head's priority, that is only the
        // top level: priorities 5, 5, 0 run both 5s now and leave the 0 for the next pass.
        if (this.callbackQueue.peek().getPriority() < pr) break;
        ls.add(this.callbackQueue.poll());
      }
    }
    // Handlers run outside the lock, so they can queue new tasks; an exception from one handler is
    // logged and the rest still run.
    for (ATaskObject to : ls) {
      try {
        to.callHandler();
      } catch (Exception e) {
        LOGGER.error("Error in the IOService", e);
      }
    }
  }

  private boolean anyActiveKeys() {
    for (SelectionKey k : this.selector.keys()) {
      if (!k.isValid()) continue;
      // Keys whose interest was cleared after a finished accept or connect do not count as
      // activity.
      if (k.interestOps() != 0) return true;
    }
    return false;
  }

  void cancelKey(SelectionKey k) {
    // Detaching first means nothing later retrieves a task from this key; closing the channel also
    // cancels its keys.
    k.attach(null);
    try {
      k.channel().close();
    } catch (Exception ignored) {
    }
    k.cancel();
  }

  private void closeDown(final IOMessageCode mc) {
    while (!this.timers.isEmpty()) {
      callbackAdd(timers.poll().getTask(), mc);
    }
    if (this.selector == null) return;
    for (SelectionKey k : this.selector.keys()) {
      if (!k.isValid()) continue;
      final Object attachment = k.attachment();
      if (attachment != null) {
        if (attachment instanceof AcceptTask) {
          callbackAdd((AcceptTask)attachment, mc);
        } else if (attachment instanceof ConnectTask) {
          callbackAdd((ConnectTask)attachment, mc);
        } else if (attachment instanceof ASocket) {
          ((ASocket)attachment).retrieveTasksAndClear(mc);
        }
      }
      cancelKey(k);
    }
  }

  private boolean pendingCallbacks() {
    synchronized (this.callbackQueue) {
      return !this.callbackQueue.isEmpty();
    }
  }

  public long getReadCount(){
    return this.totalRead;
  }

  public long getWriteCount(){
    return this.totalWrote;
  }

  public void addCustomCallback(final IHandleCustomCallback callback, final int priority) {
    callbackAdd(new CustomCallback(callback, priority), IOMessageCode.OK);
    // Only another thread needs to wake the selector; on the IO thread the loop sees the pending
    // callback and uses selectNow.
    if (this.ioThread != null && Thread.currentThread() != this.ioThread) {
      try {
        this.selector.wakeup();
      } catch (Exception e) {
        LOGGER.error("Error waking up the selector", e);
      }
    }

  }

  public void addCustomCallback(final IHandleCustomCallback callback) {
    addCustomCallback(callback, PRIORITY_CALLBACK);
  }

  public void cancel() {
    this.runMessageCode = IOMessageCode.SELECTOR_CLOSED;
  }

  public IOMessageCode getError() {
    return this.runMessageCode;
  }

  public void run() {
    this.ioThread = Thread.currentThread();
    try {
      while (this.runMessageCode.isOK()) {
        long wait;
        if (!pendingCallbacks()) {
          wait = setupTimeouts();
          // With nothing queued, no timers and no key with interest, no I/O or timer event can
          // occur, so run returns and the finally block shuts down.
          if (wait < 0 /*infinite long*/ && !anyActiveKeys()) {
            LOGGER.error("IOService is stopped!!!");
            return;
          }
        } else {
          wait = 0;
        }
        if (wait > 0) {
          this.selector.select(wait);
        } else if (wait == 0) {
          this.selector.selectNow();
        } else {
          this.selector.select();
        }
        processKeys();
        processTimeouts();
        // Only the top priority level runs per pass, so I/O polled in between can queue
        // higher-priority work before lower levels run.
        callHandlers(findHighestPriorityTask());
      }
    } catch (ClosedSelectorException e) {
      this.runMessageCode = IOMessageCode.SELECTOR_CLOSED;
      throw e;
    } catch (IOException e) {
      this.runMessageCode = IOMessageCode.IO_ERROR;
      throw new RuntimeException(e);
    } catch (Exception e) {
      this.runMessageCode = IOMessageCode.OTHER;
      throw new RuntimeException(e);
    } finally {
      LOGGER.info("The IOService is down with a code: " + this.runMessageCode);
      closeDown(this.runMessageCode);
      // Integer.MIN_VALUE drains everything, including the tasks closeDown just queued.
      callHandlers(Integer.MIN_VALUE);
      try {
        this.selector.close();
      } catch (Exception e) {
        LOGGER.error("Error closing the selector", e);
      }
    }
  }

}

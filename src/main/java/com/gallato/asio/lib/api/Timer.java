/*
 * One-shot timer owned by an IOService. wait stores a handler and registers the timer, and
 * compareTo orders timers by expire time for the service's queue. An expired or cancelled timer's
 * handler becomes a TimerTask on the callback queue. Firing clears the handler, so the timer can
 * wait again, but cancel is final.
 */
package com.gallato.asio.lib.api;

import com.gallato.util.lib.api.TimeUtils;

public class Timer
  implements Comparable<Timer> {

  private static final long latestTime = TimeUtils.futureTime;

  private final IOService service;

  protected int index = -1;

  private long expire_time = 0;

  private boolean cancelled = false;

  private IHandleTimeout handler = null;

  public Timer(final IOService service) {
    this.service = service;
  }

  public void set_expire_time(final long e) {
    if (this.cancelled) return;
    this.expire_time = Math.min(e, latestTime);
    // A waiting timer's place in the queue depends on its expire time, so the queue is told of the
    // change.
    if (waiting()) {
      this.service.changedTimeout(this);
    }
  }

  public void set_from_now(final long delta) {
    final long ct = System.currentTimeMillis();
    // Compares with the room left before latestTime instead of adding first, so a huge delta
    // cannot overflow; it clamps to latestTime instead.
    set_expire_time(delta <= latestTime - ct ? ct + delta : latestTime);
  }

  public void wait(final IHandleTimeout h) {
    if (this.cancelled) {
      this.service.callbackAdd(new TimerTask(h), IOMessageCode.OPERATION_CANCELLED);
    } else if (waiting()) {
      this.service.callbackAdd(new TimerTask(h), IOMessageCode.ALREADY_WAITING);
    } else {
      this.handler = h;
      this.service.addTimeout(this);
    }
  }

  public void cancel() {
    if (!this.cancelled) {
      if (waiting()) {
        this.service.cancel_timer(this, new TimerTask(this.handler));
        this.handler = null;
      }
      this.cancelled = true;
    }
  }

  public IOService ioservice() {
    return this.service;
  }

  private boolean waiting() {
      return this.handler != null;
  }

  TimerTask getTask() {
    final TimerTask task = new TimerTask(this.handler);
    this.handler = null;
    return task;
  }

  @Override
  public int compareTo(final Timer e) {
    if (this.expire_time < e.expire_time)
      return -1;
    else if (this.expire_time > e.expire_time)
      return 1;
    else
      return 0;
  }

  long getExpireTime() {
    return this.expire_time;
  }

}

package com.gallato.asio.lib.api;

/**
 * The callback of a timer that fired or was cancelled. A timer with no handler yields a task that
 * does nothing.
 */
class TimerTask extends ATaskObject {

  private final IHandleTimeout handler;

  TimerTask(final IHandleTimeout handler) {
    super(TIMER_PRIORITY);
    this.handler = handler;
  }

  void callHandler() {
    if (this.handler != null) {
      this.handler.handle_timeout(getIOError());
    }
  }

}

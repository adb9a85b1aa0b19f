/*
 * Wraps a user callback as a task, so it runs on the IO loop in priority order alongside I/O
 * completions.
 */
package com.gallato.asio.lib.api;

class CustomCallback
  extends ATaskObject {

  private final IHandleCustomCallback callback;

  CustomCallback(final IHandleCustomCallback callback, final int priority) {
    super(priority);
    this.callback = callback;
  }

  void callHandler() {
    this.callback.handle_custom_callback();
  }

}

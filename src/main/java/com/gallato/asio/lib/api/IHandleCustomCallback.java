/*
 * Callback with no arguments and no result code, unlike the other handlers.
 */
package com.gallato.asio.lib.api;

public interface IHandleCustomCallback {

  void handle_custom_callback();

}

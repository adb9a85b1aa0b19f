package com.gallato.asio.lib.api;

/**
 * Result code handed to every IO handler. OK is the only success.
 */
public enum IOMessageCode {
  OK,
  OPERATION_CANCELLED,
  CHANNEL_CLOSED,
  NOT_BOUND,
  NOT_CONNECTED,
  SECURITY_ERROR,
  ACCEPT_ERROR,
  BIND_ERROR,
  ALREADY_ACCEPTING,
  CONNECT_ERROR,
  NOT_CONNECTING,
  OPEN_CHANNEL_ERROR,
  ALREADY_CONNECTING,
  ALREADY_CONNECTED,
  ALREADY_WAITING,
  END_OF_STREAM,
  READ_ERROR,
  WRITE_ERROR,
  SELECTOR_CLOSED,
  IO_ERROR,
  OTHER,
  OPEN_SELECTOR_ERROR;

  public boolean isOK() {
    return this == OK;
  }

  public boolean isCancelled() {
    return this == OPERATION_CANCELLED;
  }

}

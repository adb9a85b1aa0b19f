/*
 * Shared base that ties an asynchronous object to its IOService and to a default priority for the
 * tasks it creates.
 */
package com.gallato.asio.lib.api;

class AsyncObject {

  protected final IOService ioservice;

  private int defaultPriority = 0;

  AsyncObject(final IOService io_service, final int defaultPriority) {
    this.ioservice = io_service;
    setDefaultPriority(defaultPriority);
  }

  AsyncObject(final IOService io_service) {
    this(io_service, ATaskObject.DEFAULT_PRIORITY);
  }

  public IOService getIOService() {
    return this.ioservice;
  }

  public final int getDefaultPriority() {
    return this.defaultPriority;
  }

  public final void setDefaultPriority(int defaultPriority) {
    // Caps at MAX_USER_PRIORITY, so the reserved levels above stay unreachable; negative values
    // pass unchanged.
    this.defaultPriority = Math.min(defaultPriority, ATaskObject.MAX_USER_PRIORITY);
  }

}

/*
 * Base for every queued completion: a task holds a priority, the result code that
 * IOService.callbackAdd stores before queueing, and a creation serial number, and callHandler
 * delivers that code to the subclass's handler.
 */
package com.gallato.asio.lib.api;

abstract class ATaskObject

implements Comparable<ATaskObject>

{

  /**
   * The two reserved levels below sit above this cap, which AsyncObject.setDefaultPriority applies
   * to default priorities.
   */
  protected static final int MAX_USER_PRIORITY = 999999998;

  protected static final int FRAGMENTED_WRITE_PRIORITY = MAX_USER_PRIORITY + 1;

  protected static final int TIMER_PRIORITY = MAX_USER_PRIORITY + 2;

  protected static final int DEFAULT_PRIORITY = 0;

  private static long serialNumberCounter;

  private IOMessageCode messageCode;

  private int priority;

  private final long serialnum;

  public static synchronized long getSerialNumber() {
    return ++serialNumberCounter;
  }

  ATaskObject() {
    this.messageCode = IOMessageCode.OK;
    this.priority = DEFAULT_PRIORITY;
    this.serialnum = getSerialNumber();
  }

  ATaskObject(int priority) {
    this.messageCode = IOMessageCode.OK;
    this.priority = priority;
    this.serialnum = getSerialNumber();
  }

  void setIOError(IOMessageCode messageCode) {
    this.messageCode = messageCode;
  }

  IOMessageCode getIOError() {
    return this.messageCode;
  }

  void setPriority(int priority) {
    this.priority = priority;
  }

  int getPriority() {
    return this.priority;
  }

  public int compareTo(ATaskObject other) {
    // Higher priority sorts first: this=5, other=3 gives 3-5=-2, so this task comes ahead; equal
    // priorities fall back to serial number, so the older task runs first.
    final int cpres = other.priority - this.priority;
    if (cpres != 0) return cpres;
    if (this.serialnum < other.serialnum) return -1;
    else if (this.serialnum > other.serialnum) return 1;
    else return 0;
  }

  abstract void callHandler();

}

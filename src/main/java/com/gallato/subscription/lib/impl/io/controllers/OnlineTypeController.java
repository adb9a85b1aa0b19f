/*
 * Passes live bytes to an online receiver and has no stored data to fetch. Each live payload
 * becomes a LIVE message queued through messageSender. The stored check queues the static
 * information once and moves progress from 0 to 1 on a scale of 1, returning false if stored mode
 * is switched off midway.
 */
package com.gallato.subscription.lib.impl.io.controllers;

import com.gallato.dataflow.lib.api.data.DataOnlineBytes;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.subscription.lib.impl.io.IUserMessage;
import com.gallato.subscription.lib.impl.io.receivers.IDataReceiver;
import com.gallato.subscription.lib.impl.io.receivers.IOnlineDataReceiver;

import java.nio.ByteBuffer;

public class OnlineTypeController extends TypeController {

  private final IOnlineDataReceiver receiver;

  public OnlineTypeController(final TypeDescriptor pDescriptor, final IOnlineDataReceiver pReceiver) {
    super(pDescriptor);
    this.receiver = pReceiver;
  }

  /* ILiveDataListener interface */

  @Override
  public void liveData(final byte[] bytes) {
    messageSender.sendMessage(new IUserMessage() {

      @Override
      public void sendMessage() {
        // Unlike the latest controller, the wrapper is created when the message is delivered, not
        // when the bytes arrive.
        final DataOnlineBytes data = new DataOnlineBytes(ByteBuffer.wrap(bytes), bytes.length);
        receiver.onlineData(data);
      }

      @Override
      public UserMessageType getMessageType() {
        return IUserMessage.UserMessageType.LIVE;
      }
    });
  }

  /**
   * There is no stored data to fetch: only the static information is sent
   */
  @Override
  boolean checkStoredData() {
    synchronized (this) {
      if (!storedOn) {
        return false;
      }
      storedProgressProgress(0, 1);
      // Re-checked after the progress callback, in case stored mode was switched off while it ran.
      if (!storedOn) {
        return false;
      }
    }

    checkStaticInformation();

    synchronized (this) {
      if (!storedOn) {
        return false;
      }
      storedProgressProgress(1, 1);
      return true;
    }
  }

  @Override
  public String toString() {
    return "OnlineDataController: " + descriptor.toString();
  }

  @Override
  public IDataReceiver getDataReceiver() {
    return receiver;
  }

  @Override
  protected int getMaxLoadingProgress() {
    return 1;
  }

}

/*
 * Feeds a latest-value receiver from two sources: live bytes pushed by the live provider and a
 * one-shot fetch of the latest stored values. Both reach the receiver as LIVE and STORED messages
 * queued through messageSender. Each connection requests a stored check; TypeController.run then
 * calls checkStoredData, which reports progress on a scale of 1 and retries failed fetches through
 * reportErrorAndSleep.
 */
package com.gallato.subscription.lib.impl.io.controllers;

import com.gallato.dataflow.lib.api.data.DataLatestBytes;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.dataflow.lib.api.stored.IStoredDataProvider;
import com.gallato.dataflow.lib.api.stored.LatestDataResult;
import com.gallato.subscription.lib.impl.io.IUserMessage;
import com.gallato.subscription.lib.impl.io.receivers.IDataReceiver;
import com.gallato.subscription.lib.impl.io.receivers.ILatestDataReceiver;
import com.gallato.util.lib.api.autolog.Logger;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class LatestTypeController extends TypeController {

  private static final Logger LOGGER = Logger.getLogger(LatestTypeController.class);

  /**
   * Written by the provider callback and read after the latch; it is reset to null before each
   * request, so a timeout reads as a failed attempt.
   */
  private LatestDataResult latestDataResult;

  protected final ILatestDataReceiver receiver;

  public LatestTypeController(final TypeDescriptor pDescriptor, final ILatestDataReceiver pReceiver) {
    super(pDescriptor);
    this.receiver = pReceiver;
  }

  /* IConnectionListener interface */

  @Override
  public synchronized void connected() {
    // Synchronized because requestStoredDataCheck reads storedOn and updates the request count,
    // both guarded by this lock.
    requestStoredDataCheck();
  }

  /* ILiveDataListener interface */
  @Override
  public void liveData(final byte[] bytes) {
    // The wrapper is built before queuing; true marks the value as live, while stored values are
    // delivered with false.
    final DataLatestBytes data = new DataLatestBytes(ByteBuffer.wrap(bytes), bytes.length);
    messageSender.sendMessage(new IUserMessage() {

      @Override
      public void sendMessage() {
        receiver.latestData(data, true);
      }

      @Override
      public UserMessageType getMessageType() {
        return IUserMessage.UserMessageType.LIVE;
      }
    });
  }

  /* TypeController abstract methods */

  @Override
  protected boolean checkStoredData() {
    int retries = 0;
    do {
      IStoredDataProvider provider = null;
      synchronized (this) {
        if (!storedOn) {
          return false;
        }
        storedProgressProgress(0, 1);
        // Checked again after the progress callback, in case stored mode was switched off while it
        // ran.
        if (!storedOn) {
          return false;
        }
        provider = storedProvider;
      }
      // Static information is queued only once per controller, ahead of the stored values, and
      // even when the provider is null.
      checkStaticInformation();
      if (provider == null) {
        return false;
      }
      // The provider answers through a callback; the latch turns that into a blocking wait of up
      // to 120 seconds, after which a missing result counts as a failure.
      final CountDownLatch latch = new CountDownLatch(1);
      latestDataResult = null;
      provider.getLatestData(descriptor, new IStoredDataProvider.ILatestDataCallback() {

        @Override
        public void setLatestData(final LatestDataResult result) {
          latestDataResult = result;
          latch.countDown();
        }

      });
      try {
        latch.await(120, TimeUnit.SECONDS);
      } catch (final InterruptedException e) {
        LOGGER.error("Error waiting for the latest data", e);
      }

      if (latestDataResult != null && !latestDataResult.error()) {
        // Send stored messages
        final LatestDataResult currentLatestDataResult = latestDataResult;
        // The result is captured in a local because the field is reset on the next check while
        // this queued message may run later.
        messageSender.sendMessage(new IUserMessage() {

          @Override
          public void sendMessage() {
            for (final DataLatestBytes data : currentLatestDataResult.data) {
              receiver.latestData(data, false);
            }
          }

          @Override
          public UserMessageType getMessageType() {
            return IUserMessage.UserMessageType.STORED;
          }
        });
        synchronized (this) {
          if (!storedOn) {
            return false;
          }
          // Progress 1 of 1 is reported only if stored mode is still on; otherwise false is
          // returned even though the values were already queued.
          storedProgressProgress(1, 1);
        }
        return true;
      }
      retries++;
    } while (reportErrorAndSleep(retries, "Error fetching latest data for " + this.descriptor + ", retrying shortly"));
    return false;
  }

  @Override
  public String toString() {
    return "LatestDataController: " + descriptor.toString();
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

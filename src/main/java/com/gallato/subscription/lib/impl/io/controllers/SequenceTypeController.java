/*
 * Delivers a sequence-numbered stream for fromTime..toTime by combining live data with fetches
 * from stored data. The time range is first resolved to a sequence interval. Live arrivals are
 * tracked in liveReceived, so stored fetches ask only for numbers that neither live data nor
 * earlier fetches covered. The first live item after a start or disconnect requests a new stored
 * check, which TypeController.run serializes. Stored data is fetched in repeated requests limited
 * by FETCH_LIMIT, with progress scaled to MAX_PROGRESS and failures retried through
 * reportErrorAndSleep.
 */
package com.gallato.subscription.lib.impl.io.controllers;

import com.gallato.dataflow.lib.api.data.DataSequenceTimeBytes;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.dataflow.lib.api.stored.IStoredDataProvider;
import com.gallato.dataflow.lib.api.stored.SequenceDataResult;
import com.gallato.dataflow.lib.api.stored.SequenceNumberResult;
import com.gallato.subscription.lib.impl.io.IUserMessage;
import com.gallato.subscription.lib.impl.io.receivers.IDataReceiver;
import com.gallato.subscription.lib.impl.io.receivers.ISequenceDataReceiver;
import com.gallato.util.lib.api.IntInterval;
import com.gallato.util.lib.api.IntIntervals;
import com.gallato.util.lib.api.autolog.Logger;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SequenceTypeController extends TypeController {

  /**
   * Per-request limit passed to the provider, and the unit that prog divides by when measuring
   * progress.
   */
  private static final int FETCH_LIMIT = 8 * 1024;

  private static final Logger LOGGER = Logger.getLogger(SequenceTypeController.class);

  private SequenceDataResult sequenceDataResult;

  private SequenceNumberResult sequenceNumberResult;

  private Long liveTime = null;

  private Integer liveSequence = null;

  /**
   * Sequence of the last live item; Integer.MAX_VALUE means none since the controller started or
   * last disconnected.
   */
  private int latestLive = Integer.MAX_VALUE;

  /**
   * Sequence interval matching fromTime..toTime; it is resolved once and kept for later checks.
   */
  private IntInterval fromToNumbers = null;

  /**
   * Numbers treated as delivered live; calcStoredWanted removes them from what stored fetches
   * request.
   */
  private IntIntervals liveReceived = IntIntervals.empty;

  /**
   * Numbers already returned by stored fetches, so a later pass asks only for the rest.
   */
  private IntIntervals storedReceived = IntIntervals.empty;

  protected final ISequenceDataReceiver receiver;

  private final long fromTime;

  private final long toTime;

  private boolean onlyStatic;

  /**
   * Progress scale: 80 steps for descriptor types 18 and 19, and 10 for all others.
   */
  private final int MAX_PROGRESS;

  public SequenceTypeController(final TypeDescriptor pDescriptor, final ISequenceDataReceiver pReceiver,
      final long pFromTime, final long pToTime, final Long pLiveTime, final boolean pOnlyStatic) {
    super(pDescriptor);
    this.receiver = pReceiver;
    // Negative start times are clamped to 0, so -5 becomes 0.
    this.fromTime = Math.max(pFromTime, 0);
    this.toTime = pToTime;
    this.liveTime = pLiveTime;
    this.onlyStatic = pOnlyStatic;
    switch (pDescriptor.getType()) {
    case 18:
    case 19:
      MAX_PROGRESS = 80;
      break;
    default:
      MAX_PROGRESS = 10;
    }
  }

  public SequenceTypeController(final TypeDescriptor pDescriptor, final ISequenceDataReceiver pReceiver,
      final long pFromTime, final long pToTime, final Long pLiveTime) {
    this(pDescriptor, pReceiver, pFromTime, pToTime, pLiveTime, false);
  }

  public long getFromTime() {
    return fromTime;
  }

  public long getToTime() {
    return toTime;
  }

  /* IConnectionListener interface */

  @Override
  public synchronized void disconnected() {
    // Resetting the marker makes the next live item start a fresh range and request another stored
    // check.
    latestLive = Integer.MAX_VALUE;
  }

  /* ILiveDataListener interface */

  @Override
  public void liveData(final byte[] bytes) {

    final DataSequenceTimeBytes data = new DataSequenceTimeBytes(ByteBuffer.wrap(bytes), bytes.length);
    messageSender.sendMessage(new IUserMessage() {

      @Override
      public void sendMessage() {
        receiver.sequenceData(data, true);
      }

      @Override
      public UserMessageType getMessageType() {
        return IUserMessage.UserMessageType.LIVE;
      }
    });
    synchronized (this) {
      final int sequence = (int) data.getSequence();
      if (latestLive == Integer.MAX_VALUE) {
        // Only this single number is marked; the stored check then fetches whatever lies before
        // it.
        liveReceived = IntIntervals.union(liveReceived, new IntIntervals(sequence, sequence));
        // First live data since (re)connection: check the stored data again
        requestStoredDataCheck();
      } else {
        // Everything after the previous live item up to this one counts as received: a previous 10
        // and a new 13 add 11..13.
        liveReceived = IntIntervals.union(liveReceived, new IntIntervals(latestLive + 1, sequence));
      }
      latestLive = sequence;
    }
  }

  /* TypeController interface */

  @Override
  protected int getMaxLoadingProgress() {
    return MAX_PROGRESS;
  }

  private boolean getFromToNumber() {
    int retries = 0;
    do {
      synchronized (this) {
        if (!storedOn) {
          return false;
        }
        // Once resolved, the interval is reused, so a check after a reconnect skips this request.
        if (fromToNumbers != null) {
          LOGGER.trace("From to numbers is not null");
          return true;
        }
        storedProgressProgress(0, MAX_PROGRESS);
      }
      checkStaticInformation();
      IStoredDataProvider provider = null;
      synchronized (this) {
        if (!storedOn) {
          return false;
        }
        provider = storedProvider;
      }
      if (provider == null) {
        return false;
      }
      final CountDownLatch latch = new CountDownLatch(1);
      sequenceNumberResult = null;
      // Asks the provider for the sequence interval covering fromTime..toTime and waits up to 120
      // seconds for the callback.
      provider.getSequenceInterval(descriptor, fromTime, toTime,
          new IStoredDataProvider.ISequenceIntervalCallback() {

            @Override
            public void setSequenceInterval(final SequenceNumberResult result) {
              sequenceNumberResult = result;
              latch.countDown();
            }

          });
      try {
        latch.await(120, TimeUnit.SECONDS);
      } catch (final InterruptedException e) {
        LOGGER.error("Error waiting for the latest data", e);
      }
      if (sequenceNumberResult != null && !sequenceNumberResult.error()) {
        synchronized (this) {
          fromToNumbers = sequenceNumberResult.sequenceInterval;
          LOGGER.trace("From to numbers initialized");
        }
        return true;
      }
      retries++;
    } while (reportErrorAndSleep(retries, "Error fetching from sequence for " + descriptor + ", retrying shortly"));
    return false;
  }

  private void intializeLiveSequence() {
    IStoredDataProvider provider = null;
    synchronized (this) {
      if (!storedOn) {
        return;
      }
      provider = storedProvider;
    }
    // Looked up only when a live start time was given and no sequence is known yet; this is one
    // attempt without retry, and a failure leaves liveSequence null.
    if (liveTime != null && liveSequence == null && provider != null) {
      final CountDownLatch latch = new CountDownLatch(1);
      sequenceNumberResult = null;
      provider.getSequenceInterval(descriptor, liveTime, toTime, new IStoredDataProvider.ISequenceIntervalCallback() {

        @Override
        public void setSequenceInterval(final SequenceNumberResult result) {
          sequenceNumberResult = result;
          latch.countDown();
        }

      });
      try {
        latch.await(120, TimeUnit.SECONDS);
      } catch (final InterruptedException e) {
        LOGGER.error("Error waiting for the latest data", e);
      }
      if (sequenceNumberResult != null && !sequenceNumberResult.error()) {
        // A first number of 0 or less is ignored, leaving liveSequence null.
        if (sequenceNumberResult.sequenceInterval.getFirst() > 0) {
          liveSequence = sequenceNumberResult.sequenceInterval.getFirst();
        }
      }
    }
  }

  // progress required to transfer a certain amount of data
  private long prog(final long amount) {
    // Ceiling division by FETCH_LIMIT: 0 gives 0, both 1 and 8192 give 1, and 8193 gives 2.
    return (amount + FETCH_LIMIT - 1) / FETCH_LIMIT;
  }

  private IntIntervals calcStoredWanted() {
    // The requested interval minus the live-covered numbers, so 0..99 with live 90..120 gives
    // 0..89. It needs fromToNumbers, which checkStoredData resolves first.
    return IntIntervals.subtract(new IntIntervals(fromToNumbers), liveReceived);
  }

  private boolean getData() {
    // Each pass of the labeled loop recomputes what is missing and starts with a fresh retry
    // count, so live data arriving in the meantime shrinks the next request.
    fetch: while (true) {
      int retries = 0;
      do {
        IntIntervals toGet;
        IStoredDataProvider provider = null;
        synchronized (this) {
          if (!storedOn) {
            return false;
          }
          final IntIntervals wanted = calcStoredWanted();
          toGet = IntIntervals.subtract(wanted, storedReceived);
          final long total = prog(wanted.totalWidth());
          final long done = total - prog(toGet.totalWidth());
          // Progress counts chunks: a wanted width of 20000 gives 3, and 5000 still missing gives
          // 1, so done is 2 and on a scale of 10 progress is 2*10/3 = 6. An empty wanted set
          // reports full progress.
          storedProgressProgress(total == 0 ? MAX_PROGRESS : (done * MAX_PROGRESS / total), MAX_PROGRESS);
          if (!storedOn) {
            return false;
          }
          if (toGet.isEmpty()) {
            return true;
          }
          provider = storedProvider;
        }
        final CountDownLatch latch = new CountDownLatch(1);
        sequenceDataResult = null;
        // liveSequence may be null when no live start time was given or its lookup failed.
        provider.getSequenceData(descriptor, toGet, liveSequence, FETCH_LIMIT,
            new IStoredDataProvider.ISequenceDataCallback() {

              @Override
              public void setSequenceData(final SequenceDataResult result) {
                sequenceDataResult = result;
                latch.countDown();
              }
            });
        try {
          latch.await(120, TimeUnit.SECONDS);
        } catch (final InterruptedException e) {
          LOGGER.error("Error waiting for the latest data", e);
        }
        if (sequenceDataResult != null && !sequenceDataResult.error()) {
          // Captured in a local because the field is reset for the next request while this message
          // may be delivered later.
          final SequenceDataResult currentSequenceDataResult = sequenceDataResult;
          messageSender.sendMessage(new IUserMessage() {

            @Override
            public void sendMessage() {
              for (final DataSequenceTimeBytes sequenceData : currentSequenceDataResult.data) {
                receiver.sequenceData(sequenceData, false);

              }
            }

            @Override
            public UserMessageType getMessageType() {
              return IUserMessage.UserMessageType.STORED;
            }
          });
          synchronized (this) {
            storedReceived = IntIntervals.union(storedReceived, sequenceDataResult.intervals);
            // A stop also takes this branch, so the next pass returns false at its first check.
            if (!storedOn || !sequenceDataResult.done()) {
              // Fetch the next chunk with a fresh retry count
              continue fetch;
            }
            storedProgressProgress(MAX_PROGRESS, MAX_PROGRESS);
            return true;
          }
        }
        retries++;
      } while (reportErrorAndSleep(retries, "Error fetching data sequence for " + descriptor + ", retrying shortly"));
      return false;
    }
  }

  @Override
  public boolean checkStoredData() {
    // Static-only controllers skip the range and data fetches and report no progress.
    if (onlyStatic) {
      checkStaticInformation();
      return true;
    } else {
      // Order matters: getData needs fromToNumbers, and liveSequence must be resolved before the
      // first data request uses it.
      if (getFromToNumber()) {
        intializeLiveSequence();
        return getData();
      }
      return false;
    }
  }

  @Override
  public String toString() {
    return "SequenceController: " + descriptor.toString();
  }

  @Override
  public IDataReceiver getDataReceiver() {
    return receiver;
  }

}

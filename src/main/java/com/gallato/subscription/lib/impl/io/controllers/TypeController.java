package com.gallato.subscription.lib.impl.io.controllers;

import com.gallato.dataflow.lib.api.live.IConnectionListener;
import com.gallato.dataflow.lib.api.live.ILiveDataListener;
import com.gallato.dataflow.lib.api.live.ILiveDataProvider;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.dataflow.lib.api.stored.IStoredDataProvider;
import com.gallato.subscription.lib.impl.io.IMessagesSender;
import com.gallato.subscription.lib.impl.io.IStoredDataProgress;
import com.gallato.subscription.lib.impl.io.IUserMessage;
import com.gallato.subscription.lib.impl.io.receivers.IDataReceiver;
import com.gallato.util.lib.api.autolog.Logger;

import java.util.concurrent.Executor;

/**
 * This class is the common base class for the different controllers that
 * handle the different data types (online, latest, sequence)
 * 
 */
public abstract class TypeController implements IConnectionListener, ILiveDataListener, Runnable {

  /**
   * A caller that reaches this many failed attempts stops retrying.
   */
  private static final int MAX_ERROR_ATTEMPTS = 10;

  private static final Logger LOGGER = Logger.getLogger(TypeController.class);

  protected IMessagesSender messageSender;

  private ILiveDataProvider liveDataProvider = null;

  protected IStoredDataProvider storedProvider = null;

  protected Executor executor = null;

  private IStoredDataProgress storedProgress = null;

  protected boolean storedOn = false;

  /**
   * Counts pending stored checks. Only the step from 0 to 1 submits run to the executor. Later
   * requests make the running loop make another pass.
   */
  private int storedDataRequests = 0;

  /** This controller sent the static information */
  private Boolean isStaticSent = false;

  protected final TypeDescriptor descriptor;

  TypeController(final TypeDescriptor pDescriptor) {
    this.descriptor = pDescriptor;
  }

  /**
   * Set the message sender used by this controller
   */
  public void setMessageSender(final IMessagesSender pMessageSender) {
    this.messageSender = pMessageSender;
  }

  /**
   * Subscribe this controller to the live data provider
   * 
   * @param pProvider
   *          is the ILiveDataProvider
   */
  public synchronized void startLive(final ILiveDataProvider pProvider) {
    // Live can be started only once until stopLive.
    if (liveDataProvider != null) {
      throw new RuntimeException("Live already running");
    }
    if (pProvider == null) {
      throw new NullPointerException();
    }
    LOGGER.trace("Start the live data provider");
    liveDataProvider = pProvider;
    pProvider.subscribe(getDescriptor(), this);
    pProvider.addConnectionListener(this);
  }

  /**
   * Unsubscribe this controller from the live data provider
   */
  public synchronized void stopLive() {
    if (liveDataProvider != null) {
      LOGGER.trace("Stop the live data provider");
      liveDataProvider.unsubscribe(getDescriptor(), this);
      liveDataProvider.removeConnectionListener(this);
      liveDataProvider = null;
    }
  }

  /**
   * Initialize the stored data process: set the IStoredDataProgress reference
   * and start it
   */
  public synchronized void initialize(final IStoredDataProgress pStoredProgress) {
    this.storedProgress = pStoredProgress;
    pStoredProgress.begin();
    pStoredProgress.initialize(0, getMaxLoadingProgress());
  }

  /**
   * This method needs to be synchronized because of the interaction with the
   * run method
   * 
   * @param pProvider
   *          is the IStoredDataProvider
   * @param pExecutor
   *          is the Executor
   */
  public synchronized void startStored(final IStoredDataProvider pProvider, final Executor pExecutor) {
    if (storedOn) {
      return;
    }
    LOGGER.trace("Start the stored data provider");
    this.storedProvider = pProvider;
    this.executor = pExecutor;
    this.storedOn = true;
    // run resets the count when it returns, so startStoredData submits run after a restart unless a
    // previous run is still active, which then makes another pass for this start.
    startStoredData();
  }

  /**
   * This method needs to be synchronized because of the interaction with the
   * storedDataRequests
   */
  public synchronized void stopStored() {
    if (!storedOn) {
      return;
    }
    LOGGER.trace("Stop the stored data provider");
    // A running check sees storedOn false at its next locked step and stops.
    this.storedProvider = null;
    this.executor = null;
    this.storedOn = false;
  }

  /**
   * Returns false when stopped, interrupted, or when retries reaches MAX_ERROR_ATTEMPTS. It sleeps
   * 2^min(retries,6) × 500 ms: retries 1 sleeps 1 s, retries 3 sleeps 4 s, 6 or more sleeps 32 s.
   */
  boolean reportErrorAndSleep(final int retries, final String error) {
    synchronized (this) {
      if (!storedOn) {
        return false;
      }
      storedProgress.error(error);
      if (retries == MAX_ERROR_ATTEMPTS) {
        storedProgress.error("More than " + MAX_ERROR_ATTEMPTS + " without success. Stopping the execution");
        return false;
      }
    }
    for (int i = 1 << Math.min(retries, 6); i > 0; i--) {
      try {
        Thread.sleep(500);
      } catch (final InterruptedException e) {
        return false;
      }
      // stored is checked every half second, so stopStored ends the wait within about 500 ms.
      synchronized (this) {
        if (!storedOn) {
          return false;
        }
      }
    }
    return true;
  }

  void storedProgressProgress(final long pAmount, final long pTotal) {
    storedProgress.progress(pAmount, pTotal);
  }

  /**
   * Callers in the controllers call this while holding this monitor, so the count is only changed
   * under it.
   */
  void requestStoredDataCheck() {
    if (storedOn) {
      storedDataRequests++;
      if (storedDataRequests == 1) {
        storedProgress.begin();
        executor.execute(this);
      }
    }
  }

  private void startStoredData() {
    if (storedOn) {
      storedDataRequests++;
      if (storedDataRequests == 1) {
        LOGGER.debug("Start stored data" + descriptor);
        executor.execute(this);
      }
    }
  }

  @Override
  public void run() {
    // Each pass runs one check and removes one request, so a count of 2 gives two passes. When the
    // count reaches 0 or stored stops, it calls end and returns.
    while (true) {
      boolean done = false;
      synchronized (this) {
        done = !storedOn;
        if (storedDataRequests == 0) {
          done = true;
        }
        if (done) {
          storedDataRequests = 0;
        }
      }
      if (done) {
        storedProgress.end();
        return;
      }
      LOGGER.debug("CheckStoredData: " + descriptor);
      checkStoredData();
      synchronized (this) {
        storedDataRequests--;
      }
    }
  }

  // IConnectionListener stub methods

  @Override
  public void connected() {
    // to be overridden
  }

  @Override
  public void connectError(final String info) {
    // to be overridden
  }

  @Override
  public void disconnected() {
    // to be overridden
  }

  public TypeDescriptor getDescriptor() {
    return descriptor;
  }

  /**
   * Abstract method getMaxLoadingProgress
   * 
   * @return the maximum progression of loading data possible
   */
  protected abstract int getMaxLoadingProgress();

  /** Send the information to the receivers */
  public void checkStaticInformation() {
    synchronized (isStaticSent) {
      if (!isStaticSent) {
        // Queued at most once per controller as STORED, so it is delivered only while the message
        // thread runs the stored stream.
        messageSender.sendMessage(new IUserMessage() {
          @Override
          public void sendMessage() {
            getDataReceiver().sendStaticInformation();
          }

          @Override
          public UserMessageType getMessageType() {
            return IUserMessage.UserMessageType.STORED;
          }
        });
        isStaticSent = true;
      }
    }
  }

  /**
   * Returns true when the stored data was fully sent. run ignores the result.
   */
  abstract boolean checkStoredData();

  public abstract IDataReceiver getDataReceiver();

}

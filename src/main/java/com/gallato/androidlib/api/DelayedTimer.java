package com.gallato.androidlib.api;

import android.util.Log;

/**
 * Calls ITickHandler.tick() on its own thread. Tick duration is subtracted from the wait: with a
 * 125 ms delay and a 40 ms tick it waits 85 ms, and a tick longer than the delay means no wait.
 */
final class DelayedTimer implements Runnable {

	private class DelayLock {
		boolean skipTick = false;
	}

	interface ITickHandler {
		void tick();
	}

	private static final String CLASS_NAME = DelayedTimer.class.getSimpleName();
	private final ITickHandler tickHandler;
	private final DelayLock lock = new DelayLock();
	private volatile long tickDelayMs;
	private final Thread thread;

	DelayedTimer(long initDelayMs, ITickHandler tickHandler) {
		if (tickHandler == null) {
			throw new IllegalArgumentException(
					"The implementation of a ITickHandler is null");
		}
		this.tickHandler = tickHandler;
		tickDelayMs = initDelayMs;
		thread = new Thread(this, CLASS_NAME);
		thread.setDaemon(false); // do not let Java exit as long as the Thread is alive
	}

	@Override
	public void run() {
		long tickDurationMs = 0;
		while (!Thread.currentThread().isInterrupted()) {
			boolean shouldExecuteTick = true;
			synchronized (lock) {
				// if interrupted then leave thread
				try {
					if (tickDurationMs < tickDelayMs) {
						// Returns early when tickNow or setTickDelayMs notifies, so a tick can run
						// before the full delay.
						lock.wait(tickDelayMs - tickDurationMs);
					}
				} catch (InterruptedException e) {
					Log.i(CLASS_NAME,
							"Thread was interrupted. Exiting run method");
					return;
				}

				// A skipped iteration restarts with the full new delay. After pause() that delay
				// is Long.MAX_VALUE, so the thread waits until it is notified.
				if (lock.skipTick) {
					shouldExecuteTick = false;
					lock.skipTick = false;
				}
			}

			// if from the above synchronized block it was decided to start a
			// new iteration then start the iteration with a full delay
			if (!shouldExecuteTick) {
				tickDurationMs = 0;
				continue;
			}

			// execute tick action
			long startTimeMillis = System.currentTimeMillis();
			tickHandler.tick();
			tickDurationMs = System.currentTimeMillis() - startTimeMillis;
		}
	}

	/**
	 * Changes the delay between ticks if it differs from the current one.
	 *
	 * @param onNextTick
	 *            if true then the waiting thread is woken up and ticks before
	 *            using the new delay, otherwise the pending tick is skipped
	 *            and the new delay starts at once
	 */
	void setTickDelayMs(long tickDelayMs, boolean onNextTick) {
		synchronized (lock) {
			// Setting the same delay does nothing, so resume with an unchanged delay neither wakes
			// the thread nor forces a tick.
			if (this.tickDelayMs != tickDelayMs) {
				lock.skipTick = !onNextTick;
				this.tickDelayMs = tickDelayMs;
				lock.notifyAll();
			}
		}
	}

	/**
	 * Wakes the timer thread so that it ticks immediately.
	 */
	void tickNow() {
		synchronized (lock) {
			// Clears any pending skip, so tickNow right after pause() still ticks once.
			lock.skipTick = false;
			lock.notifyAll();
		}
	}
	
	public void start() {
		thread.start();
	}

	void pause() {
		setTickDelayMs(Long.MAX_VALUE, false);
	}

	void resume(long tickDelayMs) {
		setTickDelayMs(tickDelayMs, true);
	}

	void stopThread() {
		// The thread exits at its next wait or loop check. An in-progress tick finishes first.
		thread.interrupt();
	}
}

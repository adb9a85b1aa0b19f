/*
 * Static helpers for an IOService: one-shot timers, a keep-alive timer, cancellation posted to the
 * IO thread, and running the loop with its end logged.
 */
package com.gallato.asio.lib.api;

import com.gallato.util.lib.api.Duration;
import com.gallato.util.lib.api.autolog.Logger;

public class Asio {
	public static Timer waitFromNowOnce(IOService io_service, Duration d, IHandleTimeout handler) {
		Timer timer = new Timer(io_service);
		timer.set_from_now(d.inMillis());
		timer.wait(handler);
		return timer;
	}

	public static Timer keepRunning(IOService io_service) {
		// A pending timer stops setupTimeouts from returning -1, so run does not stop when no keys
		// are active.
		return waitFromNowOnce(io_service, Duration.forever, new IHandleTimeout(){
			@Override
			public void handle_timeout(IOMessageCode mc) {
			}
		});
	}

	public static void cancel(final IOService io_service) {
		// Posted as a callback so the run code changes on the IO thread, and addCustomCallback
		// wakes a selector that is blocked waiting.
		io_service.addCustomCallback(new IHandleCustomCallback() {
			@Override
			public void handle_custom_callback() {
				io_service.cancel();
			}
		});
	}

	public static void cancelTimer(final IOService io_service, final Timer timer) {
		io_service.addCustomCallback(new IHandleCustomCallback() {
			@Override
			public void handle_custom_callback() {
				timer.cancel();
			}
		});
	}

	public static void runIOService(IOService io_service, Logger logger) {
		try {
			io_service.run();
			logger.info("IOService terminated: " + io_service.getError());
		} catch (Exception e) {
			logger.warn("IOService run", e);
		}
	}
}

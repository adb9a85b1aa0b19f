package com.gallato.dataflow.lib.prov;

import com.gallato.asio.lib.api.Asio;
import com.gallato.asio.lib.api.IHandleCustomCallback;
import com.gallato.asio.lib.api.IOService;
import com.gallato.util.lib.api.autolog.Logger;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Clients and servers of the TCP tests on 127.0.0.1: free ports and running IO services.
 */
public class Loopback {

	private static final Logger LOGGER = Logger.getLogger(Loopback.class);

	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * A running IOService; Asio.cancel ends it.
	 */
	public static IOService runService(String name) {
		final IOService service = new IOService();
		Asio.keepRunning(service);
		new Thread(new Runnable() {
			@Override
			public void run() {
				Asio.runIOService(service, LOGGER);
			}
		}, name).start();
		return service;
	}

	/**
	 * Returns once the service has run the callbacks posted before, e.g. a server's start.
	 */
	public static void settle(IOService service) throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		service.addCustomCallback(new IHandleCustomCallback() {
			@Override
			public void handle_custom_callback() {
				done.countDown();
			}
		});
		done.await(10, TimeUnit.SECONDS);
	}

	public static <T> T next(java.util.concurrent.BlockingQueue<T> queue) throws InterruptedException {
		return queue.poll(10, TimeUnit.SECONDS);
	}
}

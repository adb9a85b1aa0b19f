package com.gallato.subscription.lib.impl.io;

import com.gallato.asio.lib.api.Asio;
import com.gallato.asio.lib.api.IOService;
import com.gallato.dataflow.lib.api.DataflowLocator;
import com.gallato.dataflow.lib.api.IDataProviderFactory;
import com.gallato.dataflow.lib.api.ProviderCreationException;
import com.gallato.dataflow.lib.api.live.IConnectionListener;
import com.gallato.dataflow.lib.api.live.ILiveDataProvider;
import com.gallato.dataflow.lib.api.live.ITimeOfServer;
import com.gallato.dataflow.lib.api.stored.IStoredDataProvider;
import com.gallato.subscription.lib.impl.IDataController;
import com.gallato.subscription.lib.impl.IInternalStatusListener;
import com.gallato.subscription.lib.impl.io.controllers.TypeController;
import com.gallato.util.lib.api.autolog.Logger;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Feeds the type controllers from the providers of the live and stored URIs, which are chosen by
 * their scheme (DataflowLocator). The IO service runs the connections on its own thread, the
 * stored data is fetched on an executor, and every message to the user goes through one
 * UserMessageThread, in order.
 */
public class TCPDataController implements IDataController, IMessagesSender {

	/**
	 * Receives the time of the data server.
	 */
	public interface TimeListener {
		void gotUtcTime(long time, long refTime);
	}

	private static final Logger LOGGER = Logger.getLogger(TCPDataController.class);

	private final IOService service = new IOService();

	private final ILiveDataProvider liveProvider;

	private final IStoredDataProvider storedProvider;

	private final IInternalStatusListener statusListener;

	private final String threadName;

	private final List<TypeController> controllers = new ArrayList<TypeController>();

	/**
	 * Guards the progress of the controllers. It is never held while a controller is called, as
	 * the controllers report their progress holding their own lock.
	 */
	private final Object progressLock = new Object();

	private final Map<TypeController, Progress> progresses = new HashMap<TypeController, Progress>();

	private final UserMessageThread messageThread = new UserMessageThread();

	private ExecutorService executor;

	private boolean running = false;

	/** Number of controllers whose stored data check runs */
	private int loading = 0;

	private float lastProgress = -1;

	/**
	 * @param liveUri
	 *            the live data source, or null
	 * @param storedUri
	 *            the stored data source, or null
	 * @param userId
	 *            the identifier the providers sign in with
	 */
	public TCPDataController(URI liveUri, URI storedUri, String userId, IInternalStatusListener statusListener,
			String threadName) throws ProviderCreationException {
		IDataProviderFactory factory = DataflowLocator.getDataProviderFactory();
		if (factory == null) {
			throw new ProviderCreationException("No data provider factory");
		}
		this.liveProvider = liveUri == null ? null : factory.createLiveDataProvider(liveUri, service, null, userId);
		this.storedProvider = storedUri == null ? null
				: factory.createStoredDataProvider(storedUri, service, null, userId);
		this.statusListener = statusListener;
		this.threadName = threadName;
	}

	@Override
	public void initialize() {
		Asio.keepRunning(service);
		Thread ioThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Asio.runIOService(service, LOGGER);
			}
		}, threadName + "IO");
		ioThread.setDaemon(true);
		ioThread.start();
		executor = Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable runnable) {
				Thread thread = new Thread(runnable, threadName + "stored");
				thread.setDaemon(true);
				return thread;
			}
		});
		if (liveProvider != null) {
			liveProvider.addConnectionListener(connectionListener);
		}
	}

	@Override
	public synchronized void add(TypeController controller) {
		controller.setMessageSender(this);
		controllers.add(controller);
		if (running) {
			initialize(controller);
			start(controller);
		}
	}

	@Override
	public synchronized void remove(TypeController controller) {
		controllers.remove(controller);
		controller.stopLive();
		controller.stopStored();
		synchronized (progressLock) {
			Progress progress = progresses.remove(controller);
			if (progress != null) {
				progress.end();
			}
		}
	}

	@Override
	public synchronized boolean isRunning() {
		return running;
	}

	@Override
	public synchronized void run() {
		if (running) {
			return;
		}
		running = true;
		messageThread.startStored();
		if (liveProvider != null) {
			messageThread.startLive();
		}
		// all controllers count in the progress before the first one reports any
		for (TypeController controller : controllers) {
			initialize(controller);
		}
		for (TypeController controller : controllers) {
			start(controller);
		}
	}

	private void initialize(TypeController controller) {
		Progress progress = new Progress();
		synchronized (progressLock) {
			progresses.put(controller, progress);
		}
		controller.initialize(progress);
	}

	/**
	 * Without a stored provider the controllers still run their stored check, which sends the
	 * static information only.
	 */
	private void start(TypeController controller) {
		controller.startStored(storedProvider, executor);
		if (liveProvider != null) {
			controller.startLive(liveProvider);
		}
	}

	@Override
	public void stop(boolean stopAutoReconnection) {
		synchronized (this) {
			if (!running) {
				return;
			}
			running = false;
			for (TypeController controller : controllers) {
				controller.stopLive();
				controller.stopStored();
			}
		}
		sendMessage(new Message(IUserMessage.UserMessageType.ALWAYS_SENT) {
			@Override
			public void sendMessage() {
				statusListener.stopped();
			}
		});
		// ends the message thread once the messages before are sent
		sendMessage(new Message(IUserMessage.UserMessageType.STORED_STOPPED));
		if (liveProvider != null) {
			sendMessage(new Message(IUserMessage.UserMessageType.LIVE_STOPPED));
			liveProvider.removeConnectionListener(connectionListener);
		}
		executor.shutdownNow();
		if (storedProvider != null) {
			storedProvider.close();
		}
		Asio.cancel(service);
	}

	@Override
	public void getUtcTime(final TimeListener timeListener) {
		if (liveProvider != null) {
			liveProvider.getTimeOfServer(new ITimeOfServer() {
				@Override
				public void gotTimeOfServer(long serverTime, long uncertainty) {
					timeListener.gotUtcTime(serverTime, System.currentTimeMillis());
				}
			});
		}
	}

	@Override
	public void sendMessage(IUserMessage message) {
		messageThread.addMessage(message);
	}

	/**
	 * Sends the loaded fraction of all controllers when it changed: the sum of their progress over
	 * the sum of their totals, so that the position types weigh most.
	 */
	private void sendProgress() {
		long amount = 0;
		long total = 0;
		for (Progress progress : progresses.values()) {
			amount += progress.amount;
			total += progress.total;
		}
		final float fraction = total == 0 ? 1f : (float) amount / total;
		if (fraction != lastProgress) {
			lastProgress = fraction;
			sendMessage(new Message(IUserMessage.UserMessageType.STORED) {
				@Override
				public void sendMessage() {
					statusListener.storedDataProgress(fraction);
				}
			});
		}
	}

	/**
	 * The stored data progress of one controller. The first begin of all controllers is told as
	 * the begin of the stored data, and the end of the last one as its end.
	 */
	private class Progress implements IStoredDataProgress {
		private long amount = 0;
		private long total = 0;
		private boolean checking = false;

		@Override
		public void begin() {
			synchronized (progressLock) {
				if (!checking) {
					checking = true;
					if (loading++ == 0) {
						sendMessage(new Message(IUserMessage.UserMessageType.STORED) {
							@Override
							public void sendMessage() {
								statusListener.storedDataBegin();
							}
						});
					}
				}
			}
		}

		@Override
		public void initialize(long min, long max) {
			synchronized (progressLock) {
				amount = min;
				total = max;
			}
		}

		@Override
		public void progress(long amount, long total) {
			synchronized (progressLock) {
				this.amount = amount;
				this.total = total;
				sendProgress();
			}
		}

		@Override
		public void error(final String error) {
			sendMessage(new Message(IUserMessage.UserMessageType.STORED) {
				@Override
				public void sendMessage() {
					statusListener.storedDataError(error);
				}
			});
		}

		@Override
		public void end() {
			synchronized (progressLock) {
				if (checking) {
					checking = false;
					amount = total;
					sendProgress();
					if (--loading == 0) {
						sendMessage(new Message(IUserMessage.UserMessageType.STORED) {
							@Override
							public void sendMessage() {
								statusListener.storedDataEnd();
							}
						});
					}
				}
			}
		}
	}

	private final IConnectionListener connectionListener = new IConnectionListener() {
		@Override
		public void connected() {
			sendMessage(new Message(IUserMessage.UserMessageType.ALWAYS_SENT) {
				@Override
				public void sendMessage() {
					statusListener.liveDataConnected();
				}
			});
		}

		@Override
		public void disconnected() {
			sendMessage(new Message(IUserMessage.UserMessageType.ALWAYS_SENT) {
				@Override
				public void sendMessage() {
					statusListener.liveDataDisconnected();
				}
			});
		}

		@Override
		public void connectError(final String info) {
			sendMessage(new Message(IUserMessage.UserMessageType.ALWAYS_SENT) {
				@Override
				public void sendMessage() {
					statusListener.liveDataConnectError(info);
				}
			});
		}
	};

	/**
	 * A message of the given type that does nothing unless a subclass sends something.
	 */
	private static class Message implements IUserMessage {
		private final UserMessageType type;

		Message(UserMessageType type) {
			this.type = type;
		}

		@Override
		public void sendMessage() {
			LOGGER.trace("Message " + type);
		}

		@Override
		public UserMessageType getMessageType() {
			return type;
		}
	}
}

/*
 * Keeps one TCP connection to a live-data server and routes the records it receives to listeners
 * keyed by TypeDescriptor. The connection moves through the State values: connect opens a socket
 * and sends SignIn, handleWrite waits for the server's SignIn, and on Connected every stored
 * subscription is sent again. The public methods only queue custom callbacks on the IOService, so
 * fields such as state, subscriptions and pendingRequests change only inside IOService callbacks.
 * Every failure goes through connectionError, which cancels reader and writer and then either
 * schedules a reconnect or drops all subscriptions.
 */
package com.gallato.dataflow.lib.prov.live.tcp.provider;

import com.gallato.asio.lib.api.Asio;
import com.gallato.asio.lib.api.IHandleConnect;
import com.gallato.asio.lib.api.IHandleCustomCallback;
import com.gallato.asio.lib.api.IHandleTimeout;
import com.gallato.asio.lib.api.IHandleWrite;
import com.gallato.asio.lib.api.IOMessageCode;
import com.gallato.asio.lib.api.IOService;
import com.gallato.asio.lib.api.TCPSocket;
import com.gallato.asio.lib.api.protocol.Shutdown;
import com.gallato.asio.lib.api.protocol.SignIn;
import com.gallato.asio.lib.api.protocol.GallaToDefaultConfiguration;
import com.gallato.asio.lib.api.protocol.UTCTime;
import com.gallato.asio.lib.api.protocol.session.IHandleKeepAliveError;
import com.gallato.asio.lib.api.protocol.session.IHandleReadRecordKeepAlive;
import com.gallato.asio.lib.api.protocol.session.IHandleWriteKeepAlive;
import com.gallato.asio.lib.api.protocol.session.RecordReaderKeepAlive;
import com.gallato.asio.lib.api.protocol.session.WriterKeepAlive;
import com.gallato.asio.lib.api.record.IRecord;
import com.gallato.asio.lib.api.record.IRecordFactory;
import com.gallato.asio.lib.api.record.RecordWriter;
import com.gallato.dataflow.lib.api.live.IConnectionListener;
import com.gallato.dataflow.lib.api.live.ILiveDataListener;
import com.gallato.dataflow.lib.api.live.ILiveDataProvider;
import com.gallato.dataflow.lib.api.live.ITimeOfServer;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.dataflow.lib.prov.live.provider.Subscriptions;
import com.gallato.dataflow.lib.prov.live.tcp.ConnectionStatus;
import com.gallato.dataflow.lib.prov.live.tcp.EventRaceWithData;
import com.gallato.dataflow.lib.prov.live.tcp.EventWithData;
import com.gallato.dataflow.lib.prov.live.tcp.HandleAlias;
import com.gallato.dataflow.lib.prov.live.tcp.HandleWithData;
import com.gallato.dataflow.lib.prov.live.tcp.LiveDataRequest;
import com.gallato.dataflow.lib.prov.live.tcp.LiveDataRequestResponse;
import com.gallato.util.lib.api.Duration;
import com.gallato.util.lib.api.autolog.Logger;

import java.net.SocketAddress;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class LiveDataProviderTCP implements ILiveDataProvider {

	/**
	 * The low 16 bits of these ids are zero, so they equal the masked header id that the record
	 * factories switch on.
	 */
	public static final int idConnectionStatus = 0x21300000;
	public static final int idLiveDataRequest = 0x21100000;
	public static final int idLiveDataRequestResponse = 0x21200000;
	private final IOService service;
	private final SocketAddress address;
	private final boolean reconnect;
	private final String signinGroup;
	private final String identifier;

	private final Subscriptions subscriptions = new Subscriptions();
	/**
	 * Filled by HandleAlias records and read by gotHandleWithData; connectionError does not clear
	 * it, so entries stay after a reconnect.
	 */
	private final Map<Integer, TypeDescriptor> handle_to_descriptor = new HashMap<Integer, TypeDescriptor>();
	private final List<IConnectionListener> connection_listeners = new LinkedList<IConnectionListener>();

	private final IRecordFactory factory = new RecordFactoryProvider();
	/**
	 * The reader is created as soon as the socket connects, but the writer only after the server's
	 * SignIn arrives; connectionError nulls both, and a null reader means there is no connection
	 * to tear down.
	 */
	private RecordReaderKeepAlive reader = null;
	private WriterKeepAlive writer = null;

	private State state = State.NotConnected;
	private ITimeOfServer time_callback = null;
	/**
	 * The data-source status last reported to the connection listeners, so connected() and
	 * disconnected() fire only when it changes.
	 */
	private boolean connectedToDataSource = false;

	public LiveDataProviderTCP(IOService service, SocketAddress address, boolean reconnect, String signinGroup, String identifier) {
		this.service = service;
		this.address = address;
		this.reconnect = reconnect;
		this.signinGroup = signinGroup;
		this.identifier = identifier;
	}

	private final IHandleReadRecordKeepAlive handleReadRecordKeepAlive = new IHandleReadRecordKeepAlive() {
		public void handle_read_record_keep_alive(IRecord record) {
			if (LOGGER.isTraceEnabled()) {
				if (record != null)
					LOGGER.trace(record);
			}
			// Data records are handled only once sign-in has finished; in WaitingSignIn only
			// SignIn or Shutdown is accepted, and any record in another state closes the
			// connection.
			if (state == State.Connected) {
				if (record == null) {
					LOGGER.warn("Ignoring null record");
				} else if (record instanceof HandleAlias) {
					gotAlias((HandleAlias) record);
				} else if (record instanceof LiveDataRequestResponse) {
					gotLiveDataRequestResponse((LiveDataRequestResponse) record);
				} else if (record instanceof HandleWithData) {
					HandleWithData hd = (HandleWithData) record;
					gotHandleWithData(hd.getHandle(), hd.getBytes());
				} else if (record instanceof EventWithData) {
					EventWithData hd = (EventWithData) record;
					TypeDescriptor td = new TypeDescriptor(hd.getEvent(), hd.getType());
					gotData(td, hd.getBytes());
				} else if (record instanceof EventRaceWithData) {
					EventRaceWithData hd = (EventRaceWithData) record;
					TypeDescriptor td = new TypeDescriptor(hd.getEventRace(), hd.getType());
					gotData(td, hd.getBytes());
				} else if (record instanceof Shutdown) {
					Shutdown shutdown = (Shutdown) record;
					connectionError(shutdown.getSeverity(), "Connection shut down | " + shutdown);
				} else if (record instanceof UTCTime) {
					gotTimeOfServer((UTCTime) record);
				} else if (record instanceof ConnectionStatus) {
					setConnectedStatus(((ConnectionStatus)record).getConnectedToDataSource());

				} else {
					LOGGER.warn("Ignoring record " + record.getHeader());
				}
			} else if (state == State.WaitingSignIn) {
				if (record != null  && record instanceof SignIn) {
					SignIn signin = (SignIn) record;
					// The keep-alive writer reuses the reader's socket and takes its interval from
					// the server's SignIn, not from myKeepAlive.
					writer = new WriterKeepAlive(reader.getSocket(), handleKeepAliveError, signin.get_keep_alive().inMillis());
					LOGGER.info("Connected to " + signin.get_identifier() + " (client " + signin.custom() + ")");
					state = State.Connected;

					// Requests from a previous connection will never get a response, so the
					// counter starts again before all stored subscriptions are sent again.
					pendingRequests = 0;
					sendSubscriptionRequests();
					if (time_callback != null) {
						queryTimeOfServer();
					}
				} else if (record != null && record instanceof Shutdown) {
					Shutdown shutdown = (Shutdown) record;
					connectionError(shutdown.getSeverity(), "Connection refused | " + shutdown);
				} else {
					// Any other record, including null, closes the connection and waits 20 seconds
					// before reconnecting.
					connectionError(20, "Expecting sign-in record");
				}
			} else {
				connectionError(20, "Reading in wrong state");
			}
		}

	};

	private final IHandleKeepAliveError handleKeepAliveError = new IHandleKeepAliveError() {
		public void handle_keep_alive_error(IOMessageCode code, KeepAliveError reason) {
			// A read timeout waits 5 seconds before reconnecting; any other keep-alive error waits
			// 1 second.
			if (reason == KeepAliveError.ReadTimeout)
				connectionError(5, "Timeout");
			else
				connectionError(1, code);
		}

	};

	private final IHandleWrite handleWrite = new IHandleWrite() {
		public void handle_write(IOMessageCode code) {
			if (code.isOK()) {
				// handleWrite is used only for the SignIn write, so a completed write means the
				// server's SignIn is expected next.
				state = State.WaitingSignIn;
			} else {
				connectionError(1, code);
			}
		}
	};

	private void connect() {
		state = State.Connecting;
		LOGGER.warn("Connecting to " + address);
		new Connector(service).start();
	}

	public enum State {
		NotConnected, Connecting, SendingSignIn, WaitingSignIn, Connected,
	}

	/**
	 * A new socket is opened for each attempt. While connecting fails, it notifies listeners with
	 * connectError and tries again after myReconnect through its own handle_timeout, without
	 * checking the reconnect flag, and state stays Connecting.
	 */
	private class Connector implements IHandleConnect, IHandleTimeout {
		private final TCPSocket socket;

		private Connector(IOService service) {
			this.socket = new TCPSocket(service);
		}

		void start() {
			socket.connect(address, this);
		}

		public void handle_connect(IOMessageCode code) {
			if (code.isOK()) {
				LOGGER.warn("Connected to " + address);
				// The reader is set up before SignIn is written, so the server's reply gets read
				// and connectionError has something to cancel.
				reader = new RecordReaderKeepAlive(socket, factory, handleReadRecordKeepAlive, handleKeepAliveError,
						myTimeout.inMillis(), readerPriority);
				SignIn signin = new SignIn(signinGroup, identifier, 0, myKeepAlive);
				state = State.SendingSignIn;
				socket.write(RecordWriter.allocate_and_encode(signin), handleWrite);
			} else {
				LOGGER.error("Error connecting to " + address + ": " + code.toString());
				for (IConnectionListener c : connection_listeners) {
					c.connectError(code.toString());
				}
				Asio.waitFromNowOnce(socket.getIOService(), myReconnect, this);
			}
		}

		public void handle_timeout(IOMessageCode code) {
			// A timer that was cancelled or failed does not start a new attempt.
			if (code.isOK()) {
				start();
			}
		}
	}

	private void setConnectedStatus(boolean isLiveConnected) {
		if(LiveDataProviderTCP.this.connectedToDataSource != isLiveConnected){
			LiveDataProviderTCP.this.connectedToDataSource = isLiveConnected;
			if(isLiveConnected == true){
				for (IConnectionListener c : connection_listeners) {
					c.connected();
				}
			} else {
				for (IConnectionListener c : connection_listeners) {
					c.disconnected();
				}
			}
		}
	}

	private void connectionError(int delay_s, Object reason) {
		// Stops a second teardown when several errors arrive for one connection, for example a
		// keep-alive error after a Shutdown was already handled.
		if (reader == null)
			return;
		state = State.NotConnected;
		LOGGER.warn("Disconnected | " + reason);
		setConnectedStatus(false);
		reader.cancel();
		if (writer != null)
			writer.cancel();
		reader = null;
		writer = null;
		// Reconnects only if enabled and something still needs the server; a delay of 0, as sent
		// by finishRequest, is raised to 1 second.
		if (reconnect && (!subscriptions.isEmpty() || time_callback != null)) {
			state = State.Connecting;
			Asio.waitFromNowOnce(service, new Duration(Math.max(1, delay_s), Duration.Unit.SECONDS), handleTimeout);
		} else {
			// Without a reconnect, the stored subscriptions are dropped, so a later subscribe
			// starts from nothing.
			subscriptions.clear();
		}
	}

	private final IHandleTimeout handleTimeout = new IHandleTimeout() {
		public void handle_timeout(IOMessageCode code) {
			if (code.isCancelled()) {
				return;
			}
			// The check is repeated when the timer fires, because unsubscribe or a finished time
			// query may have left nothing to connect for.
			if (subscriptions.isEmpty() && time_callback == null) {
				state = State.NotConnected;
			} else {
				connect();
			}
		}
	};

	private final IHandleWriteKeepAlive handleWriteKeepAlive = new IHandleWriteKeepAlive() {
		public void handle_write_keep_alive(IOMessageCode code) {
			if (!code.isOK()) {
				connectionError(1, code);
			}
		}
	};

	private void gotAlias(HandleAlias alias) {
		int h = alias.getHandle();
		TypeDescriptor td = alias.getTypeDescriptor();
		handle_to_descriptor.put(h, td);
		LOGGER.debug("Handle " + h + " = " + td);
	}

	/**
	 * Every response, whether OK, denied or error, counts as one finished request.
	 */
	private void gotLiveDataRequestResponse(LiveDataRequestResponse response) {
		LiveDataRequest request = response.getRequest();
		String msg = "Request response: " + request.getDescriptor() + " " + (request.subscribe() ? "on" : "off")
				+ " " + (response.isOK() ? "Ok" : response.isDenied() ? "Denied" : "Error");
		if (response.getMessage() != null)
			msg += " (" + response.getMessage() + ")";
		LOGGER.debug(msg);
		finishRequest();
	}

	private void gotData(TypeDescriptor t, byte[] bytes) {
		List<ILiveDataListener> listeners = subscriptions.getListener(t);
		if (listeners != null) {
			// Receiving data for a subscribed descriptor also counts as the data source being
			// connected.
			setConnectedStatus(true);
			for (ILiveDataListener listener : listeners) {
				listener.liveData(bytes);
			}
		} else {
			LOGGER.debug("Not subscribing to: " + t);
		}
	}

	private void gotHandleWithData(int handle, byte[] bytes) {
		// Data for a handle whose HandleAlias has not yet arrived is logged and dropped.
		TypeDescriptor t = handle_to_descriptor.get(handle);
		if (t != null) {
			gotData(t, bytes);
		} else {
			LOGGER.warn("Received data (" + t + ") for unknown handle " + handle);
		}
	}

	private int pendingRequests;

	/**
	 * Needs a non-null writer, so it may only be called in Connected; the callers check state, or
	 * run right after the writer is created.
	 */
	private void sendRequest(IRecord record) {
		pendingRequests++;
		writer.write(RecordWriter.allocate_and_encode(record), handleWriteKeepAlive);
	}

	private void finishRequest() {
		pendingRequests--;
		// Example: subscribe then unsubscribe the only descriptor while connected gives two
		// requests; after both responses the count goes 2, 1, 0 with no subscriptions left, so the
		// connection closes without a reconnect.
		if (pendingRequests == 0 && subscriptions.isEmpty()) {
			connectionError(0, "No subscriptions - closing connection");
		}
	}

	private void sendSubscriptionRequest(TypeDescriptor descriptor, boolean subscribe) {
		LiveDataRequest request = new LiveDataRequest(descriptor, subscribe);
		LOGGER.debug("Adding a subscription to: " + request);
		sendRequest(request);
	}

	private void sendSubscriptionRequests() {
		for (TypeDescriptor d : subscriptions.getSubscriptions()) {
			sendSubscriptionRequest(d, true);
		}
	}

	private void queryTimeOfServer() {
		// The UTCTime record with time 0 is the request; send_time marks the start of the round
		// trip used in gotTimeOfServer.
		sendRequest(new UTCTime(0));
		send_time = System.currentTimeMillis();
	}

	private void gotTimeOfServer(UTCTime time) {
		if (time_callback != null) {
			long t1 = System.currentTimeMillis();
			long duration = t1 - send_time;
			// Assumes the reply was sent halfway through the round trip. Example: a 31 ms round
			// trip gives server time plus 15 ms, with 16 ms passed as the second argument.
			time_callback.gotTimeOfServer(time.getTime() + duration / 2, duration - duration / 2);
			// Clearing the callback lets a new query start and takes away one reason to stay
			// connected or reconnect.
			time_callback = null;
			finishRequest();
		} else {
			LOGGER.warn("Got unexpected UTCTime record");
		}
	}

	private static final Logger LOGGER = Logger.getLogger(LiveDataProviderTCP.class);
	private static final Duration myReconnect = GallaToDefaultConfiguration.DEFAULT_RECONNECT;
	private static final Duration myKeepAlive = GallaToDefaultConfiguration.DEFAULT_KEEPALIVE;
	private static final Duration myTimeout = GallaToDefaultConfiguration.DEFAULT_TIME_OUT;

	private static final int readerPriority = 1000;
	private long send_time;

	@Override
	public String getIdentifier() {
		return "tcp " + address;
	}

	@Override
	public void getTimeOfServer(final ITimeOfServer callback) {
		if (callback == null) {
			// Null is rejected in the caller's thread, before anything is queued.
			throw new NullPointerException();
		}
		service.addCustomCallback(new IHandleCustomCallback() {
			public void handle_custom_callback() {
				if (time_callback != null) {
					return;
				}
				time_callback = callback;
				if (state == State.Connected) {
					queryTimeOfServer();
				} else if (state == State.NotConnected) {
					connect();
				}
			}
		});
	}

	@Override
	public void addConnectionListener(final IConnectionListener listener) {
		service.addCustomCallback(new IHandleCustomCallback() {
			public void handle_custom_callback() {
				connection_listeners.add(listener);
			}
		});
	}

	@Override
	public void removeConnectionListener(final IConnectionListener listener) {
		service.addCustomCallback(new IHandleCustomCallback() {
			public void handle_custom_callback() {
				connection_listeners.remove(listener);
			}
		});
	}

	@Override
	public void subscribe(final TypeDescriptor descriptor, final ILiveDataListener listener) {
		service.addCustomCallback(new IHandleCustomCallback() {
			public void handle_custom_callback() {
				subscriptions.setListener(descriptor, listener);
				if (state == State.Connected) {
					sendSubscriptionRequest(descriptor, true);
				} else if (state == State.NotConnected) {
					LOGGER.warn("Live data provider disconnected. Connecting...");
					connect();
				}
			}
		});
	}

	@Override
	public void unsubscribe(final TypeDescriptor descriptor, final ILiveDataListener listener) {
		service.addCustomCallback(new IHandleCustomCallback() {
			public void handle_custom_callback() {
				try {
					final boolean listenersRemain = subscriptions.clearListener(descriptor, listener);
					if (state == State.Connected) {
						if (!listenersRemain)
							sendSubscriptionRequest(descriptor, false);
					}
				} catch (Subscriptions.NotSet e) {
					LOGGER.warn(null, e);
				}
			}
		});
	}

	public State getState() {
		return state;
	}

	@Override
	public boolean isLiveConnected() {
		// Reports the protocol state, not the data-source status that the connection listeners
		// receive.
		return getState() == State.Connected? true : false;
	}
}

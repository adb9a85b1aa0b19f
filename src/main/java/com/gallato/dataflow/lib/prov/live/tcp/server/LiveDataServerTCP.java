package com.gallato.dataflow.lib.prov.live.tcp.server;

import com.gallato.asio.lib.api.Acceptor;
import com.gallato.asio.lib.api.AsioLocator;
import com.gallato.asio.lib.api.IHandleAccept;
import com.gallato.asio.lib.api.IHandleCustomCallback;
import com.gallato.asio.lib.api.IOMessageCode;
import com.gallato.asio.lib.api.IOService;
import com.gallato.asio.lib.api.TCPSocket;
import com.gallato.asio.lib.api.protocol.Shutdown;
import com.gallato.asio.lib.api.protocol.SignIn;
import com.gallato.asio.lib.api.protocol.UTCTime;
import com.gallato.asio.lib.api.protocol.session.IHandleKeepAliveError;
import com.gallato.asio.lib.api.protocol.session.IHandleReadRecordKeepAlive;
import com.gallato.asio.lib.api.protocol.session.IHandleWriteKeepAlive;
import com.gallato.asio.lib.api.protocol.session.RecordReaderKeepAlive;
import com.gallato.asio.lib.api.protocol.session.WriterKeepAlive;
import com.gallato.asio.lib.api.record.IRecord;
import com.gallato.asio.lib.api.record.RecordWriter;
import com.gallato.dataflow.lib.api.data.DataHelper;
import com.gallato.dataflow.lib.api.data.IData;
import com.gallato.dataflow.lib.api.live.server.ISubscriptionInfo;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.dataflow.lib.prov.live.server.Subscriptions;
import com.gallato.dataflow.lib.prov.live.tcp.ConnectionStatus;
import com.gallato.dataflow.lib.prov.live.tcp.HandleAlias;
import com.gallato.dataflow.lib.prov.live.tcp.HandleWithData;
import com.gallato.dataflow.lib.prov.live.tcp.LiveDataRequest;
import com.gallato.dataflow.lib.prov.live.tcp.LiveDataRequestResponse;
import com.gallato.dataflow.lib.spi.authentication.IClientPermissions;
import com.gallato.util.lib.api.Duration;
import com.gallato.util.lib.api.Pair;
import com.gallato.util.lib.api.autolog.Logger;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Live data server over TCP. It accepts clients on a port, signs them in through SignInIO and
 * sends every client the data it is given for the descriptors that client subscribed: a
 * HandleAlias once per subscription, then one HandleWithData per item. The work runs on the
 * IOService thread (run by the caller); the public methods may be called from any thread.
 */
public class LiveDataServerTCP {

	private static final Logger LOGGER = Logger.getLogger(LiveDataServerTCP.class);

	/** A client must send its SignIn within this time. */
	final Duration signinTimeout = new Duration(10, Duration.Unit.SECONDS);

	/** Clients asking for keep-alives less often than this are refused. */
	final Duration minimumClientKeepAlive = new Duration(1, Duration.Unit.SECONDS);

	/** How often clients must write to the server; silence for three times this ends a session. */
	final Duration serverKeepAlive;

	private final IOService service;
	private final Acceptor acceptor;
	private final String identifier;
	private final Subscriptions<Session> subscriptions = new Subscriptions<Session>();
	private final Set<Session> sessions = new LinkedHashSet<Session>();
	private boolean connectedToDataSource = true;
	private int serial = 0;

	/** Every client may connect. */
	private final IClientPermissions permissions = new IClientPermissions() {
		@Override
		public Pair<String, Short> mayConnect() {
			return null;
		}
	};

	public LiveDataServerTCP(IOService service, int port, String identifier, Duration serverKeepAlive) {
		this.service = service;
		this.acceptor = new Acceptor(service, port);
		this.identifier = identifier;
		this.serverKeepAlive = serverKeepAlive;
	}

	private final IHandleAccept handleAccept = new IHandleAccept() {
		@Override
		public void handle_accept(TCPSocket socket, IOMessageCode code) {
			if (code.isOK()) {
				new SignInIO(LiveDataServerTCP.this, socket, ++serial).start();
				acceptor.accept(this);
			} else if (!code.isCancelled() && code != IOMessageCode.SELECTOR_CLOSED) {
				LOGGER.error("Live data server on port " + acceptor.getPort() + " stopped accepting: " + code);
			}
		}
	};

	/**
	 * Starts accepting clients once the IOService runs.
	 */
	public void start() {
		post(new IHandleCustomCallback() {
			@Override
			public void handle_custom_callback() {
				acceptor.accept(handleAccept);
			}
		});
	}

	/**
	 * Stops accepting and closes every session.
	 */
	public void stop() {
		post(new IHandleCustomCallback() {
			@Override
			public void handle_custom_callback() {
				acceptor.cancel();
				for (Session session : new ArrayList<Session>(sessions)) {
					session.close("Server stopped");
				}
			}
		});
	}

	/**
	 * The callbacks hear when the first client subscribes a descriptor and when the last one
	 * leaves, so a source can be started and stopped. They run on the IOService thread.
	 */
	public void addSubscriptionInfo(final ISubscriptionInfo info) {
		post(new IHandleCustomCallback() {
			@Override
			public void handle_custom_callback() {
				subscriptions.addSubscriptionInfo(info);
			}
		});
	}

	/**
	 * Sends the item to every client subscribed to the descriptor.
	 */
	public void send(final TypeDescriptor descriptor, IData data) {
		final byte[] bytes = DataHelper.dataToBytes(data);
		post(new IHandleCustomCallback() {
			@Override
			public void handle_custom_callback() {
				final Subscriptions.Entry<Session> entry = subscriptions.getObjects(descriptor);
				if (entry != null) {
					for (Session session : new ArrayList<Session>(entry.objects)) {
						session.send(new HandleWithData(entry.handle, bytes));
					}
				}
			}
		});
	}

	/**
	 * Tells every client, and those that come later, whether the server's data source is up.
	 */
	public void setConnectedToDataSource(final boolean connected) {
		post(new IHandleCustomCallback() {
			@Override
			public void handle_custom_callback() {
				connectedToDataSource = connected;
				for (Session session : new ArrayList<Session>(sessions)) {
					session.send(new ConnectionStatus(connected));
				}
			}
		});
	}

	/**
	 * Sends every client a Shutdown naming the seconds it should wait before reconnecting, then
	 * closes its session. The server goes on accepting.
	 */
	public void shutdown(final int reconnectDelaySeconds, final String message) {
		post(new IHandleCustomCallback() {
			@Override
			public void handle_custom_callback() {
				for (final Session session : new ArrayList<Session>(sessions)) {
					session.writer.write(RecordWriter.allocate_and_encode(new Shutdown(reconnectDelaySeconds, message)),
							new IHandleWriteKeepAlive() {
								@Override
								public void handle_write_keep_alive(IOMessageCode code) {
									session.close("Shutdown: " + message);
								}
							});
				}
			}
		});
	}

	private void post(IHandleCustomCallback callback) {
		service.addCustomCallback(callback);
	}

	//----------------------------------------------------------------
	//                  Called by SignInIO
	//----------------------------------------------------------------

	String getServerIdentifier() {
		return identifier;
	}

	IClientPermissions getPermissions(SignIn signIn) {
		return permissions;
	}

	void signinFailed(int serial_number, String reason) {
		LOGGER.info("(" + serial_number + ") Sign-in failed: " + reason);
	}

	void addClient(TCPSocket socket, IClientPermissions permissions, Duration clientKeepAlive, int serial_number) {
		final Session session = new Session(socket, clientKeepAlive, serial_number);
		sessions.add(session);
		LOGGER.info("(" + serial_number + ") Client signed in");
		session.send(new ConnectionStatus(connectedToDataSource));
	}

	/**
	 * One signed-in client.
	 */
	private class Session implements IHandleReadRecordKeepAlive, IHandleKeepAliveError, IHandleWriteKeepAlive {
		private final int serial_number;
		private final RecordReaderKeepAlive reader;
		private final WriterKeepAlive writer;
		private boolean closed = false;

		Session(TCPSocket socket, Duration clientKeepAlive, int serial_number) {
			this.serial_number = serial_number;
			this.reader = new RecordReaderKeepAlive(socket, AsioLocator.getRecordManager(), this, this,
					3 * serverKeepAlive.inMillis());
			this.writer = new WriterKeepAlive(socket, this, clientKeepAlive.inMillis());
		}

		void send(IRecord record) {
			writer.write(RecordWriter.allocate_and_encode(record), this);
		}

		void close(Object reason) {
			if (closed)
				return;
			closed = true;
			LOGGER.info("(" + serial_number + ") Session closed | " + reason);
			sessions.remove(this);
			subscriptions.removeAll(this);
			reader.cancel();
			writer.cancel();
		}

		private void request(LiveDataRequest request) {
			final TypeDescriptor td = request.getDescriptor();
			if (request.subscribe()) {
				int handle;
				try {
					handle = subscriptions.addObject(td, this);
				} catch (Subscriptions.AlreadySet e) {
					handle = subscriptions.getObjects(td).handle;
				}
				send(LiveDataRequestResponse.createOK(request));
				send(new HandleAlias(handle, td));
			} else {
				try {
					subscriptions.removeObject(td, this);
					send(LiveDataRequestResponse.createOK(request));
				} catch (Subscriptions.NotSet e) {
					send(LiveDataRequestResponse.createError(request, e.getMessage()));
				}
			}
		}

		@Override
		public void handle_read_record_keep_alive(IRecord record) {
			if (record instanceof LiveDataRequest) {
				LOGGER.debug("(" + serial_number + ") " + record);
				request((LiveDataRequest) record);
			} else if (record instanceof UTCTime) {
				send(new UTCTime(System.currentTimeMillis()));
			} else {
				LOGGER.warn("(" + serial_number + ") Ignoring record " + (record == null ? null : record.getHeader()));
			}
		}

		@Override
		public void handle_keep_alive_error(IOMessageCode code, KeepAliveError reason) {
			close(reason + " " + code);
		}

		@Override
		public void handle_write_keep_alive(IOMessageCode code) {
			if (!code.isOK())
				close(code);
		}

		@Override
		public String toString() {
			return "client " + serial_number;
		}
	}
}

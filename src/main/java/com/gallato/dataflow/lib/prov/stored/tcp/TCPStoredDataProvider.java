/*
 * Sends stored-data requests to one TCP server and matches each answer to its request by reference
 * number. Public get calls only build a request; addGet hands it to the service thread, which
 * numbers it, queues it and calls checkQueue. checkQueue either starts a ConnectIO to sign in or,
 * once connected, has sendRequests write queued requests up to the window the server gave at
 * sign-in. Connection receives put answers, completes the matching requests, and closes itself
 * when its window is used up or it sits idle. cancel then fails every unanswered request and calls
 * checkQueue again, so any remaining requests open a new connection.
 */
package com.gallato.dataflow.lib.prov.stored.tcp;

import com.gallato.asio.lib.api.Asio;
import com.gallato.asio.lib.api.IHandleConnect;
import com.gallato.asio.lib.api.IHandleCustomCallback;
import com.gallato.asio.lib.api.IHandleTimeout;
import com.gallato.asio.lib.api.IHandleWrite;
import com.gallato.asio.lib.api.IOMessageCode;
import com.gallato.asio.lib.api.IOService;
import com.gallato.asio.lib.api.TCPSocket;
import com.gallato.asio.lib.api.Timer;
import com.gallato.asio.lib.api.protocol.AbstractRecordFactory;
import com.gallato.asio.lib.api.protocol.RecordInfo;
import com.gallato.asio.lib.api.protocol.SignIn;
import com.gallato.asio.lib.api.protocol.GallaToDefaultConfiguration;
import com.gallato.asio.lib.api.protocol.session.IHandleKeepAliveError;
import com.gallato.asio.lib.api.protocol.session.IHandleReadRecordKeepAlive;
import com.gallato.asio.lib.api.protocol.session.IHandleWriteKeepAlive;
import com.gallato.asio.lib.api.protocol.session.RecordReaderKeepAlive;
import com.gallato.asio.lib.api.protocol.session.WriterKeepAlive;
import com.gallato.asio.lib.api.record.IHandleReadRecord;
import com.gallato.asio.lib.api.record.IRecord;
import com.gallato.asio.lib.api.record.IRecordFactory;
import com.gallato.asio.lib.api.record.RecordReader;
import com.gallato.asio.lib.api.record.RecordWriter;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.dataflow.lib.api.stored.AbstractStoreDataProvider;
import com.gallato.dataflow.lib.api.stored.IStoredDataProvider;
import com.gallato.dataflow.lib.api.stored.SequenceNumberResult;
import com.gallato.dataflow.lib.prov.stored.tcp.get.GetBase;
import com.gallato.dataflow.lib.prov.stored.tcp.get.GetLatestData;
import com.gallato.dataflow.lib.prov.stored.tcp.get.GetSequenceData;
import com.gallato.dataflow.lib.prov.stored.tcp.get.GetSequenceNumber;
import com.gallato.dataflow.lib.prov.stored.tcp.put.PutBase;
import com.gallato.dataflow.lib.prov.stored.tcp.put.PutLatestData;
import com.gallato.dataflow.lib.prov.stored.tcp.put.PutSequenceData;
import com.gallato.dataflow.lib.prov.stored.tcp.put.PutSequenceNumber;
import com.gallato.util.lib.api.Duration;
import com.gallato.util.lib.api.IntIntervals;
import com.gallato.util.lib.api.autolog.Logger;

import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;

public class TCPStoredDataProvider extends AbstractStoreDataProvider {
	private static final Logger logger = Logger.getLogger(TCPStoredDataProvider.class);
	/**
	 * Set to 1, so ConnectIO starts on its last attempt: the first connect failure fails every
	 * queued request, and the retry branch in connectFail is not reached.
	 */
	private static final int connectAttemptsBeforeError = 1;
	private static final Duration connectRetryDelay = GallaToDefaultConfiguration.DEFAULT_RECONNECT;
	private static final Duration keepAlive = GallaToDefaultConfiguration.DEFAULT_KEEPALIVE;
	private static final Duration timeout = GallaToDefaultConfiguration.DEFAULT_TIME_OUT;
	/**
	 * How long a connection with no awaited answers stays open before it is closed.
	 */
	private static final Duration requestTimeout = new Duration(50,Duration.Unit.MILLISECONDS);
	
	private static enum ConnectState { notConnected, connecting, connected };
	
	private final IOService service;
	private final SocketAddress address;
	private String group;
	private String login;
	private int maxRequestsPerConnection;
	
	/**
	 * Requests that are numbered but not yet written; sendRequests takes them in FIFO order.
	 */
	private final Queue<GetBase<?>> requestQueue = new LinkedList<GetBase<?>>();
	/**
	 * Written requests, keyed by reference number, kept until their put answer arrives or the
	 * connection is cancelled.
	 */
	private final Map<Integer,GetBase<?>> awaitingAnswer = new HashMap<Integer,GetBase<?>>();
	/**
	 * Running total of requests written, reported and optionally zeroed by getRequestStatus.
	 */
	private final AtomicInteger requestCount = new AtomicInteger();
	
	// status only accessed in service thread
	
	private Connection connection = null;
	private Timer cancelTimer = null;
	private int connectionCount = 0;
	/**
	 * Counts every request written on the current connection and is reset only by cancel, so it
	 * caps the total per connection, not just the number in flight.
	 */
	private int sentRequests = 0;
	private int requestCounter = 0;
	
	private ConnectState connectState = ConnectState.notConnected;
	
	public TCPStoredDataProvider(IOService service, SocketAddress address, String group, String login) {
		this.service = service;
		this.address = address;
		this.group = group;
		this.login = login;
	}

	/**
	 * Acts only while connected, so a second failure on a connection already cancelled is ignored.
	 * It fails every awaited request, stops IO and the idle timer, then lets checkQueue reconnect
	 * if requests are still queued.
	 */
	private void cancel(Object reason, boolean warn) {
		if (connectState == ConnectState.connected) {
			if (warn) logger.warn(reason);
			else logger.info(reason);
			for (GetBase<?> get : awaitingAnswer.values())
				get.setError();
			awaitingAnswer.clear();
			connection.cancelIO();
			connection = null;
			if (cancelTimer != null) cancelTimer.cancel();
			sentRequests = 0;
			connectState = ConnectState.notConnected;
			checkQueue();  // reconnect if needed
		}
	}
	
	private void sendRequests() {
		// The connection is busy again, so the idle-close timer must not fire.
		if (cancelTimer != null) cancelTimer.cancel();
		// send as many requests as possible, up to window size
		int count = Math.min(requestQueue.size(), maxRequestsPerConnection - sentRequests);
		logger.debug("Sending " + count + " requests");
		GetBase<?> get;
		sentRequests += count;
		requestCount.addAndGet(count);
		List<IRecord> list = new ArrayList<IRecord>(count);
		while (count-- != 0) { // send things in the same order
			get = requestQueue.poll();
			awaitingAnswer.put(get.getRefNum(), get);
			list.add(get);
		}
		// All chosen requests go out in one buffer; a failed write cancels the connection and
		// fails every awaited request.
		connection.write(RecordWriter.allocate_and_encode(list), new IHandleWriteKeepAlive() {
			@Override
			public void handle_write_keep_alive(IOMessageCode ec) {
				if (!ec.isOK()) cancel(ec, true);
			}
		});
	}

	private void connectSuccess(long custom) {
		// A non-positive or oversized sign-in value means no limit: 0 gives Integer.MAX_VALUE,
		// while 25 gives 25.
		this.maxRequestsPerConnection = (custom <= 0 || custom > Integer.MAX_VALUE) ?
			Integer.MAX_VALUE : (int)custom;
		connectionCount++;
		logger.info("Signed in to " + address + ", max requests " + 
			(this.maxRequestsPerConnection == Integer.MAX_VALUE ? "unlimited" : this.maxRequestsPerConnection) +
			", connection " + connectionCount);
		// Sends whatever was queued while connecting.
		checkQueue();
	}

	private void checkQueue() {
		if (requestQueue.isEmpty()) return;
		
		// In the connecting state nothing happens; connectSuccess calls checkQueue again once
		// signed in.
		switch (connectState) {
			case notConnected:
				new ConnectIO(connectAttemptsBeforeError).start();
				break;
			case connected:
				// A full window leaves requests queued until this connection closes and a new one
				// opens.
				if (sentRequests < maxRequestsPerConnection)
					sendRequests();
				break;
		}
	}
	
	/**
	 * Queues through a custom callback so that requestCounter and requestQueue are only touched on
	 * the service thread. Reference numbers start at 1 and rise by one per request, wrapping after
	 * 1048575, the largest the record id holds.
	 */
	private <R> void addGet(final GetBase<R> get) {
		service.addCustomCallback(new IHandleCustomCallback() {
			public void handle_custom_callback() {
				// set reference number
				get.setRefNum(requestCounter = requestCounter % 1048575 + 1);
				requestQueue.add(get);
				checkQueue();
			}
		});
	}
	
	@Override public String getIdentifier() {
		return "tcp " + address;
	}

	@Override
	public String getRequestStatus(boolean reset) {
		// With reset, the count is read and zeroed in one atomic step.
		return "tcp:" + address + " " + (reset ? requestCount.getAndSet(0) : requestCount.get());
	}
	
	@Override public void getSequenceInterval(TypeDescriptor type, long from, long to,
			IStoredDataProvider.ISequenceIntervalCallback callback) {
		// A zero bound gets an empty result at once, and nothing is sent.
		if (from != 0 && to != 0)
			addGet(new GetSequenceNumber(type, from, to, callback));
		else callback.setSequenceInterval(SequenceNumberResult.empty);
	}
	
	@Override public void getSequenceData(TypeDescriptor type, IntIntervals ranges, Integer firstSequence,
			int maxCount, IStoredDataProvider.ISequenceDataCallback callback) {
		addGet(new GetSequenceData(type, ranges, firstSequence, maxCount, callback));
	}

	@Override public void getLatestData(TypeDescriptor type, IStoredDataProvider.ILatestDataCallback callback) {
		addGet(new GetLatestData(type, callback));
	}
	
	// inner classes
	
	private class Connection implements IHandleReadRecordKeepAlive, IHandleKeepAliveError {

        private final RecordReaderKeepAlive reader;
        private final WriterKeepAlive writer;
        
        @SuppressWarnings("unchecked")
		Connection(TCPSocket socket, Duration keepAlive) {
            // Answers are decoded by the shared factory, and reads time out after the default
            // timeout. The writer sends keep-alives at the interval the server returned at
            // sign-in.
            reader = new RecordReaderKeepAlive(socket, factory, this, this, timeout.inMillis());
            writer = new WriterKeepAlive(socket, this, keepAlive.inMillis());
        }
		
		void cancelIO() {
			reader.cancel();
			writer.cancel();
		}
		
		void write(ByteBuffer buf, IHandleWriteKeepAlive cb) {
			writer.write(buf, cb);
		}
		
		public void handle_read_record_keep_alive(IRecord record) {
			if (record == null) {
				logger.warn("Received null record");
				return;
			}
			if (record instanceof PutBase) {
				PutBase put = (PutBase)record;
				// The reference number was set in addGet; an answer that matches no awaited
				// request is only logged.
				GetBase request = awaitingAnswer.remove(put.getRefNum());
				if (request != null)
					request.set(put);
				else logger.error("Got answer to unknown request");
				
				if (awaitingAnswer.isEmpty()) {  // no more answers awaited
					// Window used up: closing lets checkQueue open a fresh connection for any
					// requests still queued.
					if (sentRequests == maxRequestsPerConnection) {
						cancel("Answered maximum allowed requests - closing connection", false);
					} else {
						// Otherwise close after requestTimeout unless sendRequests cancels this
						// timer first; only an OK timeout closes.
						cancelTimer = Asio.waitFromNowOnce(service, requestTimeout,
							new IHandleTimeout() {
								@Override public void handle_timeout(IOMessageCode ec) {
									if (ec.isOK())
										cancel("No more requests - closing connection", false);
								}
							}
						);
					}
				}
			} else {
				logger.warn("Received unknown record: " + record);
			}
		}

		@Override public void handle_keep_alive_error(IOMessageCode ec, KeepAliveError error) {
			// A read timeout is logged by name, any other keep-alive error by its code.
			cancel(error == KeepAliveError.ReadTimeout ? "Keep-alive timeout" : ec, true);
		}
	}
	
	private static final IRecordFactory factory = new AbstractRecordFactory() {
		// Clearing the low 20 bits (0xfffff, the same limit addGet puts on reference numbers)
		// leaves the part of the id that selects the answer type. Unknown types give null.
		public IRecord fromBuffer(RecordInfo recordInfo, ByteBuffer buffer) {
			IRecord record;
			// record type codes of the put answers
			switch (recordInfo.getId() & ~0xfffff) {
				case 546308096: record = new PutSequenceNumber(recordInfo, buffer); break;
				case 542113792: record = new PutSequenceData(recordInfo, buffer); break;
				case 543162368: record = new PutLatestData(recordInfo, buffer); break;
				default: record = null;
			}
			return record;
		}
	};
	
	// begin connection and sign in
	private class ConnectIO implements IHandleConnect, IHandleWrite, IHandleReadRecord {
		private final TCPSocket socket = new TCPSocket(service, -5);
		private final int attempt;
		/**
		 * Bounds the wait for the sign-in reply; it is set in handle_write and cancelled in
		 * handle_read_record.
		 */
		private Timer timeoutTimer;
		
		public ConnectIO(int attempt) {
			this.attempt = attempt;
		}
		protected void start() {
			// Marking the state as connecting stops checkQueue from starting a second ConnectIO
			// meanwhile.
			connectState = ConnectState.connecting;
			logger.info("Connecting to " + address);
			socket.connect(address, this);
		}
		private void connectFail(Object o) {
			if (!socket.cancelled()) {  // deal with timeout connect failures
				// Cancelling first turns any later failure on this socket into a no-op, such as
				// the sign-in timer firing after a read error.
				socket.cancel();
				logger.info("Connect failed: " + o);
				if (attempt == connectAttemptsBeforeError) {
					logger.info("Notifying " + requestQueue.size() + " requests of error");
					for (GetBase<?> get : requestQueue)
						get.setError();
					requestQueue.clear();
					connectState = ConnectState.notConnected;
				} else {
					// wait before retrying to connect
					Asio.waitFromNowOnce(service, connectRetryDelay, new IHandleTimeout() {
						public void handle_timeout(IOMessageCode ec) {
							if (ec.isOK()) {
								new ConnectIO(attempt + 1).start();
							}
						}
					});
				}
			}
		}
		public void handle_connect(IOMessageCode ec) {
			if (ec.isOK()) {
				// The reply is read only after this sign-in write completes, in handle_write.
				SignIn si = new SignIn(group, login, 1L, keepAlive);
				socket.write(RecordWriter.allocate_and_encode(si), this);
			} else connectFail(ec);
		}
		public void handle_write(IOMessageCode ec) {
			if (ec.isOK()) {
				// The sign-in reply must arrive within one keep-alive period.
				timeoutTimer = Asio.waitFromNowOnce(service, keepAlive, new IHandleTimeout() {
						public void handle_timeout(IOMessageCode ec) {
							if (ec.isOK()) connectFail("Sign-in timeout");
						}
					});
				RecordReader.readOneRecord(socket, SignIn.signInFactory, this);
			} else connectFail(ec);
		}
		@Override public void handle_read_record(IRecord record, IOMessageCode ec) {
			// Cancelled first so the sign-in timeout cannot fail a connection that has already
			// answered.
			timeoutTimer.cancel();
			if (ec.isOK()) {
				if (record == null || !(record instanceof SignIn))
					connectFail("Expecting sign-in");
				else {
					SignIn si = (SignIn)record;
					// The socket passes to Connection, which keeps alive at the interval in the
					// server's reply. The reply's custom value becomes the request window.
					connection = new Connection(socket, si.get_keep_alive());
					connectState = ConnectState.connected;
					connectSuccess(si.custom());
				}
			} else connectFail(ec);
		}
	}

}

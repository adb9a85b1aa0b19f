/*
 * Serves stored data to TCP clients from one IStoredDataProvider. Each accepted socket first goes
 * through SignInAnswer, which reads a single SignIn, writes the server's own SignIn back and only
 * then registers a Session in the shared sessions set. A Session decodes Get records with the
 * static factory and hands each to the source with a callback; the callback posts the matching Put
 * back onto the IOService thread for writing. Closing a session, whether after a keep-alive error,
 * a failed write or stop, removes it from the set and cancels its reader and writer.
 */
package com.gallato.dataflow.lib.prov.stored.tcp.server;

import com.gallato.asio.lib.api.Acceptor;
import com.gallato.asio.lib.api.IHandleAccept;
import com.gallato.asio.lib.api.IHandleCustomCallback;
import com.gallato.asio.lib.api.IHandleWrite;
import com.gallato.asio.lib.api.IOMessageCode;
import com.gallato.asio.lib.api.IOService;
import com.gallato.asio.lib.api.TCPSocket;
import com.gallato.asio.lib.api.protocol.AbstractRecordFactory;
import com.gallato.asio.lib.api.protocol.GallaToDefaultConfiguration;
import com.gallato.asio.lib.api.protocol.RecordInfo;
import com.gallato.asio.lib.api.protocol.SignIn;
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
import com.gallato.dataflow.lib.api.data.DataLatestBytes;
import com.gallato.dataflow.lib.api.stored.IStoredDataProvider;
import com.gallato.dataflow.lib.api.stored.LatestDataResult;
import com.gallato.dataflow.lib.api.stored.SequenceDataResult;
import com.gallato.dataflow.lib.api.stored.SequenceNumberResult;
import com.gallato.dataflow.lib.prov.stored.tcp.get.GetLatestData;
import com.gallato.dataflow.lib.prov.stored.tcp.get.GetSequenceData;
import com.gallato.dataflow.lib.prov.stored.tcp.get.GetSequenceNumber;
import com.gallato.dataflow.lib.prov.stored.tcp.put.PutLatestData;
import com.gallato.dataflow.lib.prov.stored.tcp.put.PutSequenceData;
import com.gallato.dataflow.lib.prov.stored.tcp.put.PutSequenceNumber;
import com.gallato.util.lib.api.autolog.Logger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stored data server over TCP, the counterpart of TCPStoredDataProvider. A client signs in, then
 * sends Get requests; each is answered by the Put with the same reference number, from the stored
 * data provider the server is given (for instance an MTBStoredDataProvider on a race file). The
 * work runs on the IOService thread (run by the caller); start and stop may be called from any
 * thread.
 */
public class StoredDataServerTCP {

	private static final Logger LOGGER = Logger.getLogger(StoredDataServerTCP.class);

	/** Most records one GetSequenceData may ask for. */
	private static final int MAX_COUNT = 8192;

	/**
	 * Only Session readers use this factory; before sign-in the socket is read with
	 * SignIn.signInFactory, so Get records are decoded only on signed-in connections.
	 */
	private static final IRecordFactory factory = new AbstractRecordFactory() {
		public IRecord fromBuffer(RecordInfo recordInfo, ByteBuffer buffer) {
			// record type codes of the get requests
			switch (recordInfo.getId() & ~0xfffff) {
				case 545259520: return new GetSequenceNumber(recordInfo, buffer);
				case 538968064: return new GetSequenceData(recordInfo, buffer, MAX_COUNT);
				case 540016640: return new GetLatestData(recordInfo, buffer);
				default: return null;
			}
		}
	};

	private final IOService service;
	private final Acceptor acceptor;
	private final String identifier;
	private final IStoredDataProvider source;
	/**
	 * Sign-in completion adds to this set, close removes from it, and stop walks it; stop copies
	 * it first because close changes it.
	 */
	private final Set<Session> sessions = new LinkedHashSet<Session>();

	public StoredDataServerTCP(IOService service, int port, String identifier, IStoredDataProvider source) {
		this.service = service;
		this.acceptor = new Acceptor(service, port);
		this.identifier = identifier;
		this.source = source;
	}

	private final IHandleAccept handleAccept = new IHandleAccept() {
		@Override
		public void handle_accept(TCPSocket socket, IOMessageCode code) {
			if (code.isOK()) {
				// Every accepted socket gets its own SignInAnswer, and accept is armed again at
				// once so further clients are taken while this one signs in.
				new SignInAnswer(socket).start();
				acceptor.accept(this);
			} else if (!code.isCancelled() && code != IOMessageCode.SELECTOR_CLOSED) {
				LOGGER.error("Stored data server on port " + acceptor.getPort() + " stopped accepting: " + code);
			}
		}
	};

	/**
	 * Starts accepting clients once the IOService runs.
	 */
	public void start() {
		service.addCustomCallback(new IHandleCustomCallback() {
			@Override
			public void handle_custom_callback() {
				// Posting puts the first accept on the IOService thread; every later accept is
				// armed from handle_accept.
				acceptor.accept(handleAccept);
			}
		});
	}

	/**
	 * Stops accepting and closes every session.
	 */
	public void stop() {
		service.addCustomCallback(new IHandleCustomCallback() {
			@Override
			public void handle_custom_callback() {
				acceptor.cancel();
				// Iterates a copy because each close removes its session from sessions during the
				// loop.
				for (Session session : new ArrayList<Session>(sessions)) {
					session.close("Server stopped");
				}
			}
		});
	}

	/**
	 * Answers the client's SignIn with no limit on the requests per connection (custom 0).
	 */
	private class SignInAnswer implements IHandleReadRecord, IHandleWrite {
		private final TCPSocket socket;
		/**
		 * Set when the SignIn is read, and used once the reply is written to give the Session the
		 * client's identifier and keep-alive.
		 */
		private SignIn signIn;

		SignInAnswer(TCPSocket socket) {
			this.socket = socket;
		}

		void start() {
			// Only one record is read here; a read error or any record that is not a SignIn
			// cancels the socket, and no session is made.
			RecordReader.readOneRecord(socket, SignIn.signInFactory, this);
		}

		@Override
		public void handle_read_record(IRecord record, IOMessageCode code) {
			if (code.isOK() && record instanceof SignIn) {
				signIn = (SignIn) record;
				socket.write(RecordWriter.allocate_and_encode(
						new SignIn(null, identifier, 0, GallaToDefaultConfiguration.DEFAULT_KEEPALIVE)), this);
			} else {
				LOGGER.info("Sign-in failed: " + (code.isOK() ? "expecting sign-in record" : code));
				socket.cancel();
			}
		}

		@Override
		public void handle_write(IOMessageCode code) {
			if (code.isOK()) {
				// The session exists only after the reply has been written, so a client whose
				// reply fails is dropped without ever joining sessions.
				sessions.add(new Session(socket, signIn));
			} else {
				socket.cancel();
			}
		}
	}

	/**
	 * One signed-in client.
	 */
	private class Session implements IHandleReadRecordKeepAlive, IHandleKeepAliveError, IHandleWriteKeepAlive {
		private final String client;
		private final RecordReaderKeepAlive reader;
		private final WriterKeepAlive writer;
		private boolean closed = false;

		Session(TCPSocket socket, SignIn signIn) {
			this.client = signIn.get_identifier();
			// The read timeout is the library default, while writes keep alive at the interval the
			// client asked for in its SignIn.
			this.reader = new RecordReaderKeepAlive(socket, factory, this, this,
					GallaToDefaultConfiguration.DEFAULT_TIME_OUT.inMillis());
			this.writer = new WriterKeepAlive(socket, this, signIn.get_keep_alive().inMillis());
		}

		/**
		 * Answers come from the source's threads; they are written on the IOService thread.
		 */
		private void answer(final IRecord put) {
			service.addCustomCallback(new IHandleCustomCallback() {
				@Override
				public void handle_custom_callback() {
					// An answer may arrive after the session closed; it is then dropped. Because
					// the check runs in the posted callback, closed is read on the IOService
					// thread and not on the source's.
					if (!closed)
						writer.write(RecordWriter.allocate_and_encode(put), Session.this);
				}
			});
		}

		void close(Object reason) {
			// A keep-alive error, a failed write and stop can each close the same session; the
			// flag turns every call after the first into a no-op, so the session is removed and
			// cancelled once.
			if (closed)
				return;
			closed = true;
			LOGGER.info("Session of " + client + " closed | " + reason);
			sessions.remove(this);
			reader.cancel();
			writer.cancel();
		}

		@Override
		public void handle_read_record_keep_alive(IRecord record) {
			if (record instanceof GetSequenceNumber) {
				final GetSequenceNumber get = (GetSequenceNumber) record;
				// The captured reference number goes onto the answer so the client can pair it
				// with its Get.
				source.getSequenceInterval(get.getDescriptor(), get.getFromTime(), get.getToTime(),
						new IStoredDataProvider.ISequenceIntervalCallback() {
							@Override
							public void setSequenceInterval(SequenceNumberResult result) {
								answer(new PutSequenceNumber(get.getRefNum(), result));
							}
						});
			} else if (record instanceof GetSequenceData) {
				final GetSequenceData get = (GetSequenceData) record;
				source.getSequenceData(get.getDescriptor(), get.getIntervals(), get.getFirstSequenceNumber(),
						get.getMaxCount(), new IStoredDataProvider.ISequenceDataCallback() {
							@Override
							public void setSequenceData(SequenceDataResult result) {
								answer(new PutSequenceData(get.getRefNum(), result));
							}
						});
			} else if (record instanceof GetLatestData) {
				final GetLatestData get = (GetLatestData) record;
				source.getLatestData(get.getDescriptor(), new IStoredDataProvider.ILatestDataCallback() {
					@Override
					public void setLatestData(LatestDataResult result) {
						// A failed fetch has no records; the answer still carries its code.
						answer(new PutLatestData(get.getRefNum(), result.data != null ? result
								: new LatestDataResult(Collections.<DataLatestBytes>emptyList(), result.code)));
					}
				});
			} else {
				LOGGER.warn("Ignoring record " + (record == null ? null : record.getHeader()));
			}
		}

		@Override
		public void handle_keep_alive_error(IOMessageCode code, KeepAliveError reason) {
			close(reason + " " + code);
		}

		@Override
		public void handle_write_keep_alive(IOMessageCode code) {
			// A successful write needs no action; any failed one ends the session.
			if (!code.isOK())
				close(code);
		}
	}
}

/*
 * Wraps a RecordReader with a time-out timer: the constructor arms the timer and starts the first
 * read, and each successful read rearms it and starts the next. The wrapped factory turns
 * keep-alive ids into a private marker, so they reset the timer without reaching the handler. The
 * stopped flag, shared by both callbacks, lets only the first of a read error or a time-out be
 * reported.
 */
package com.gallato.asio.lib.api.protocol.session;

import com.gallato.asio.lib.api.IHandleTimeout;
import com.gallato.asio.lib.api.IOMessageCode;
import com.gallato.asio.lib.api.TCPSocket;
import com.gallato.asio.lib.api.Timer;
import com.gallato.asio.lib.api.protocol.GallaToProtocol;
import com.gallato.asio.lib.api.record.IHandleReadRecord;
import com.gallato.asio.lib.api.record.IRecord;
import com.gallato.asio.lib.api.record.IRecordFactory;
import com.gallato.asio.lib.api.record.IRecordHeader;
import com.gallato.asio.lib.api.record.RecordReader;

import java.nio.ByteBuffer;

/**
 * Reads records from the socket from construction until cancel, dropping keep-alives. Silence for
 * the whole time-out, or a read error, is reported once to the error handler; reading then stops.
 * The reader owns the socket: cancel closes it.
 */
public class RecordReaderKeepAlive implements IHandleReadRecord, IHandleTimeout {

	/** Stands for a keep-alive record read from the socket. */
	private static final IRecord KEEP_ALIVE = new IRecord() {
		@Override
		public IRecordHeader getHeader() {
			return null;
		}

		@Override
		public void toBuffer(ByteBuffer buffer) {
		}
	};

	private final TCPSocket socket;
	private final IHandleReadRecordKeepAlive handler;
	private final IHandleKeepAliveError errorHandler;
	private final long timeout;
	private final RecordReader reader;
	private final Timer timer;
	private boolean stopped = false;

	public RecordReaderKeepAlive(TCPSocket socket, IRecordFactory factory, IHandleReadRecordKeepAlive handler,
			IHandleKeepAliveError errorHandler, long timeout) {
		this(socket, factory, handler, errorHandler, timeout, socket.getDefaultPriority());
	}

	public RecordReaderKeepAlive(TCPSocket socket, final IRecordFactory factory, IHandleReadRecordKeepAlive handler,
			IHandleKeepAliveError errorHandler, long timeout, int priority) {
		this.socket = socket;
		this.handler = handler;
		this.errorHandler = errorHandler;
		this.timeout = timeout;
		// Keep-alives become the KEEP_ALIVE marker, which handle_read_record can tell apart from
		// the null a factory gives for an unknown id.
		this.reader = new RecordReader(socket, new IRecordFactory() {
			@Override
			public IRecord read(IRecordHeader header, ByteBuffer buffer) {
				return header.getId() == GallaToProtocol.KEEP_ALIVE_ID ? KEEP_ALIVE : factory.read(header, buffer);
			}
		}, priority);
		this.timer = new Timer(socket.getIOService());
		// Armed before the first read, so silence from the very start counts toward the time-out.
		this.timer.set_from_now(timeout);
		this.timer.wait(this);
		this.reader.read_record(this);
	}

	public TCPSocket getSocket() {
		return socket;
	}

	public void cancel() {
		stopped = true;
		timer.cancel();
		// Because stopped is set first, any callback that still arrives from the timer or the read
		// is ignored and no error is reported.
		socket.cancel();
	}

	@Override
	public void handle_read_record(IRecord record, IOMessageCode code) {
		if (stopped) {
			return;
		}
		// Any failed read, including the OTHER code for a bad size or an undecodable body, ends
		// reading; no further read is started.
		if (!code.isOK()) {
			stop();
			errorHandler.handle_keep_alive_error(code, IHandleKeepAliveError.KeepAliveError.ReadError);
			return;
		}
		// Every record, keep-alive or not, counts as traffic and pushes the time-out back.
		timer.set_from_now(timeout);
		if (record != KEEP_ALIVE) {
			handler.handle_read_record_keep_alive(record);
		}
		// The handler may have called cancel, so the flag is checked again before starting the
		// next read.
		if (!stopped) {
			reader.read_record(this);
		}
	}

	@Override
	public void handle_timeout(IOMessageCode code) {
		// Only an OK code counts as a real expiry; other codes are ignored.
		if (code.isOK() && !stopped) {
			stop();
			errorHandler.handle_keep_alive_error(code, IHandleKeepAliveError.KeepAliveError.ReadTimeout);
		}
	}

	private void stop() {
		stopped = true;
		timer.cancel();
	}
}

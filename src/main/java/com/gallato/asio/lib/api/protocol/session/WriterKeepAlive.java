package com.gallato.asio.lib.api.protocol.session;

import com.gallato.asio.lib.api.IHandleCustomCallback;
import com.gallato.asio.lib.api.IHandleTimeout;
import com.gallato.asio.lib.api.IHandleWrite;
import com.gallato.asio.lib.api.IOMessageCode;
import com.gallato.asio.lib.api.TCPSocket;
import com.gallato.asio.lib.api.Timer;
import com.gallato.asio.lib.api.protocol.GallaToProtocol;
import com.gallato.asio.lib.api.protocol.RecordInfo;
import com.gallato.asio.lib.api.record.IRecord;
import com.gallato.asio.lib.api.record.RecordWriter;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Writes buffers one after another and sends a keep-alive record whenever nothing was written for
 * the keep-alive interval. A write error is reported once to the error handler and fails the
 * writes still queued.
 */
public class WriterKeepAlive implements IHandleWrite, IHandleTimeout {

	private static final IRecord KEEP_ALIVE = new IRecord() {
		@Override
		public RecordInfo getHeader() {
			return new RecordInfo(GallaToProtocol.KEEP_ALIVE_ID, 0);
		}

		@Override
		public void toBuffer(ByteBuffer buffer) {
		}
	};

	private static class Pending {
		final ByteBuffer buffer;
		final IHandleWriteKeepAlive handler;

		Pending(ByteBuffer buffer, IHandleWriteKeepAlive handler) {
			this.buffer = buffer;
			this.handler = handler;
		}
	}

	private final TCPSocket socket;
	private final IHandleKeepAliveError errorHandler;
	private final long keepAlive;
	private final Timer timer;
	private final Queue<Pending> queue = new ArrayDeque<Pending>();
	private boolean writing = false;
	private boolean stopped = false;

	public WriterKeepAlive(TCPSocket socket, IHandleKeepAliveError errorHandler, long keepAlive) {
		this.socket = socket;
		this.errorHandler = errorHandler;
		this.keepAlive = keepAlive;
		this.timer = new Timer(socket.getIOService());
		this.timer.set_from_now(keepAlive);
		this.timer.wait(this);
	}

	/**
	 * The handler may be null. After cancel or an error it gets the failure on a later turn of the
	 * IO loop.
	 */
	public void write(ByteBuffer buffer, IHandleWriteKeepAlive handler) {
		if (stopped) {
			fail(handler, IOMessageCode.OPERATION_CANCELLED);
			return;
		}
		timer.set_from_now(keepAlive);
		queue.add(new Pending(buffer, handler));
		writeNext();
	}

	public void cancel() {
		stop(IOMessageCode.OPERATION_CANCELLED);
	}

	private void writeNext() {
		if (!writing && !queue.isEmpty()) {
			writing = true;
			socket.write(queue.peek().buffer, this);
		}
	}

	/**
	 * Fails the queued writes on a later turn, so that no handler runs inside cancel. The write in
	 * progress is completed by the socket.
	 */
	private void stop(IOMessageCode code) {
		if (stopped) return;
		stopped = true;
		timer.cancel();
		final Pending current = writing ? queue.poll() : null;
		for (Pending p : queue) {
			fail(p.handler, code);
		}
		queue.clear();
		if (current != null) queue.add(current);
	}

	private void fail(final IHandleWriteKeepAlive handler, final IOMessageCode code) {
		if (handler != null) {
			socket.getIOService().addCustomCallback(new IHandleCustomCallback() {
				@Override
				public void handle_custom_callback() {
					handler.handle_write_keep_alive(code);
				}
			});
		}
	}

	@Override
	public void handle_write(IOMessageCode code) {
		writing = false;
		final Pending done = queue.poll();
		if (done != null && done.handler != null) {
			done.handler.handle_write_keep_alive(code);
		}
		if (stopped) {
			return;
		}
		if (!code.isOK()) {
			stop(code);
			errorHandler.handle_keep_alive_error(code, IHandleKeepAliveError.KeepAliveError.WriteError);
			return;
		}
		writeNext();
	}

	@Override
	public void handle_timeout(IOMessageCode code) {
		if (code.isOK() && !stopped) {
			timer.set_from_now(keepAlive);
			timer.wait(this);
			if (queue.isEmpty()) {
				queue.add(new Pending(RecordWriter.allocate_and_encode(KEEP_ALIVE), null));
				writeNext();
			}
		}
	}
}

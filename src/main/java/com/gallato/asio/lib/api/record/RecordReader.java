/*
 * Reads a record in two socket reads at the given priority: an 8-byte header, whose size then
 * fixes the length of the body buffer. The body goes to the factory only once it has been read in
 * full, and a failure reaches the handler with a null record.
 */
package com.gallato.asio.lib.api.record;

import com.gallato.asio.lib.api.AConnectedSocket;
import com.gallato.asio.lib.api.IHandleRead;
import com.gallato.asio.lib.api.IOMessageCode;
import com.gallato.asio.lib.api.protocol.GallaToProtocol;
import com.gallato.asio.lib.api.protocol.RecordInfo;
import com.gallato.util.lib.api.autolog.Logger;

import java.nio.ByteBuffer;

/**
 * Reads one record per read_record call: the 8-byte header, then exactly the body, so the bytes of
 * the next record stay in the socket. A bad size or a body that does not decode is reported as
 * OTHER.
 */
public class RecordReader {

	private static final Logger LOGGER = Logger.getLogger(RecordReader.class);

	private final AConnectedSocket socket;
	private final IRecordFactory factory;
	private final int priority;

	public RecordReader(AConnectedSocket socket, IRecordFactory factory) {
		this(socket, factory, socket.getDefaultPriority());
	}

	public RecordReader(AConnectedSocket socket, IRecordFactory factory, int priority) {
		this.socket = socket;
		this.factory = factory;
		this.priority = priority;
	}

	/**
	 * Reads a single record with a throwaway reader at the socket's default priority.
	 */
	public static void readOneRecord(AConnectedSocket socket, IRecordFactory factory, IHandleReadRecord handler) {
		new RecordReader(socket, factory).read_record(handler);
	}

	public void read_record(final IHandleReadRecord handler) {
		final ByteBuffer head = ByteBuffer.allocate(GallaToProtocol.HEADER_SIZE);
		socket.read(head, new IHandleRead() {
			@Override
			public void handle_read(IOMessageCode code) {
				if (!code.isOK()) {
					handler.handle_read_record(null, code);
					return;
				}
				// The id is read first, then the size, both big-endian, which is ByteBuffer's
				// default order.
				head.flip();
				final RecordInfo info = new RecordInfo(head.getInt(), head.getInt());
				// The size is checked before the body buffer is allocated, so a corrupt header
				// cannot request a negative or huge allocation; for example, 0x04000001 (64 MiB +
				// 1) is refused.
				if (info.getRecordSize() < 0 || info.getRecordSize() > GallaToProtocol.MAX_RECORD_SIZE) {
					LOGGER.warn("Bad record size " + info);
					handler.handle_read_record(null, IOMessageCode.OTHER);
					return;
				}
				readBody(info, handler);
			}
		}, priority);
	}

	private void readBody(final RecordInfo info, final IHandleReadRecord handler) {
		// A size of 0 gives an empty body buffer, which is what keep-alive records have.
		final ByteBuffer body = ByteBuffer.allocate(info.getRecordSize());
		socket.read(body, new IHandleRead() {
			@Override
			public void handle_read(IOMessageCode code) {
				if (!code.isOK()) {
					handler.handle_read_record(null, code);
					return;
				}
				body.flip();
				final IRecord record;
				// A decoder that reads past the body's limit throws BufferUnderflowException;
				// catching RuntimeException turns this into OTHER instead of letting it escape the
				// IO callback.
				try {
					record = factory.read(info, body);
				} catch (RuntimeException e) {
					LOGGER.warn("Error decoding record " + info, e);
					handler.handle_read_record(null, IOMessageCode.OTHER);
					return;
				}
				// A null record that comes with OK means the id was unknown, not that reading
				// failed.
				handler.handle_read_record(record, IOMessageCode.OK);
			}
		}, priority);
	}
}

package com.gallato.asio.lib.api.protocol;

import com.gallato.asio.lib.api.record.IRecord;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * The server ends the session. Body: int32 severity (the seconds a client waits before it
 * reconnects), then the message as UTF-8 bytes up to the end of the record.
 */
public class Shutdown implements IRecord {

	public static final int ID = 0x02000000;

	private final int severity;
	private final String message;

	public Shutdown(int severity, String message) {
		this.severity = severity;
		this.message = message;
	}

	public static Shutdown create(RecordInfo info, ByteBuffer buffer) {
		final int severity = buffer.getInt();
		final byte[] text = new byte[info.getRecordSize() - 4];
		buffer.get(text);
		return new Shutdown(severity, new String(text, StandardCharsets.UTF_8));
	}

	private byte[] messageBytes() {
		return message == null ? new byte[0] : message.getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public RecordInfo getHeader() {
		return new RecordInfo(ID, 4 + messageBytes().length);
	}

	@Override
	public void toBuffer(ByteBuffer buffer) {
		buffer.putInt(severity);
		buffer.put(messageBytes());
	}

	public int getSeverity() {
		return severity;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return "Shutdown " + severity + ": " + message;
	}
}

/*
 * Encodes and decodes the sign-in record and supplies the factory for the server's answer, which
 * is either a SignIn or a Shutdown. getHeader computes the body size from the same fields toBuffer
 * writes, so the two must change together.
 */
package com.gallato.asio.lib.api.protocol;

import com.gallato.asio.lib.api.record.IRecord;
import com.gallato.asio.lib.api.record.IRecordFactory;
import com.gallato.util.lib.api.Duration;
import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.nio.ByteBuffer;

/**
 * Sign-in, sent by the client and answered in kind by the server. Body: String group, String
 * identifier (int32 length + bytes each), int64 custom, int64 keep-alive in ms.
 */
public class SignIn implements IRecord {

	public static final int ID = 0x01000000;

	/**
	 * Decodes the answer to a sign-in: a SignIn, or the Shutdown of a refused one.
	 */
	public static final IRecordFactory signInFactory = new AbstractRecordFactory() {
		@Override
		public IRecord fromBuffer(RecordInfo info, ByteBuffer buffer) {
			// Only the top byte of the id is compared, so any low bits still match the family; any
			// other family gives null, which reaches the read handler as an unknown record.
			switch (info.getId() & 0xff000000) {
			case ID:
				return new SignIn(info, buffer);
			case Shutdown.ID:
				return Shutdown.create(info, buffer);
			default:
				return null;
			}
		}
	};

	private final String group;
	private final String identifier;
	private final long custom;
	private final Duration keepAlive;

	public SignIn(String group, String identifier, long custom, Duration keepAlive) {
		this.group = group;
		this.identifier = identifier;
		this.custom = custom;
		this.keepAlive = keepAlive;
	}

	/**
	 * Fields are read in the order toBuffer writes them: group, identifier, custom, then the
	 * keep-alive as milliseconds.
	 */
	public SignIn(RecordInfo info, ByteBuffer buffer) {
		this.group = SerializationHelper.getString(buffer);
		this.identifier = SerializationHelper.getString(buffer);
		this.custom = buffer.getLong();
		this.keepAlive = new Duration(buffer.getLong(), Duration.Unit.MILLISECONDS);
	}

	@Override
	public RecordInfo getHeader() {
		// Each string costs a 4-byte length plus getStringSize bytes, then two 8-byte longs; if
		// getStringSize gives 2 and 1, the body is 4+2+4+1+8+8 = 27 bytes.
		return new RecordInfo(ID, 4 + SerializationHelper.getStringSize(group)
				+ 4 + SerializationHelper.getStringSize(identifier) + 8 + 8);
	}

	@Override
	public void toBuffer(ByteBuffer buffer) {
		SerializationHelper.putString(buffer, group);
		SerializationHelper.putString(buffer, identifier);
		buffer.putLong(custom);
		// The keep-alive travels as a count of milliseconds and is rebuilt as a millisecond
		// Duration on decode.
		buffer.putLong(keepAlive.inMillis());
	}

	public String get_group() {
		return group;
	}

	public String get_identifier() {
		return identifier;
	}

	public long custom() {
		return custom;
	}

	public Duration get_keep_alive() {
		return keepAlive;
	}

	@Override
	public String toString() {
		return "SignIn group " + group + ", identifier " + identifier + ", custom " + custom
				+ ", keep-alive " + keepAlive.inMillis() + " ms";
	}
}

package com.gallato.dataflow.lib.api.stored;

import java.nio.ByteBuffer;

/**
 * Base of the answers of an IStoredDataProvider: a result code.
 */
public abstract class StoredDataResult {

	/**
	 * Done: everything asked for was delivered or does not exist. NotComplete: more may follow.
	 * Error: the request failed. On the wire a code is an int16 of its ordinal.
	 */
	public static enum Code {
		Done, NotComplete, Error;

		public static Code fromBuffer(ByteBuffer buffer) {
			return values()[buffer.getShort()];
		}

		public void toBuffer(ByteBuffer buffer) {
			buffer.putShort((short) ordinal());
		}
	}

	public final Code code;

	protected StoredDataResult(Code code) {
		this.code = code;
	}

	public boolean error() {
		return code == Code.Error;
	}

	public boolean done() {
		return code == Code.Done;
	}
}

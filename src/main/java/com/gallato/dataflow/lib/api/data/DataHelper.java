package com.gallato.dataflow.lib.api.data;

import java.nio.ByteBuffer;

/**
 * Static helper methods for the Data-Objects
 */
public class DataHelper {
	
	public static byte[] dataToBytes(IData data) {
		// The array is sized exactly to data.size(). If to_buffer writes more, ByteBuffer throws
		// BufferOverflowException.
		byte[] result = new byte[data.size()];
		data.to_buffer(ByteBuffer.wrap(result));
		return result;
	}
}

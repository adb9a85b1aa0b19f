package com.gallato.dataflow.lib.api.data;

import java.nio.ByteBuffer;

/**
 * A data item as it travels live, in stored answers and in MTB records: its type id, its size in
 * bytes and its binary form.
 */
public interface IData {

	/** The type id of the data, equal to the type of the TypeDescriptor it is subscribed with */
	int id();

	/** Number of bytes to_buffer writes */
	int size();

	void to_buffer(ByteBuffer buffer);
}

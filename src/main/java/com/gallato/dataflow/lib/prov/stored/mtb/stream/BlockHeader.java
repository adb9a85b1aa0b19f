/*
 * Reads or writes the 8-byte prefix in front of every block: the body size, then the block id, as
 * two big-endian ints. The size covers only the body, so readers add headerSize themselves to get
 * the total bytes a block takes.
 */
package com.gallato.dataflow.lib.prov.stored.mtb.stream;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class BlockHeader {
	
	public static final int headerSize =
		Integer.SIZE / 8 +		// size
		Integer.SIZE / 8;		// type
	
	private final int size;
	private final int id;
	
	public BlockHeader(DataInput in) throws IOException {
		this.size = in.readInt();
		this.id = in.readInt();
	}
	
	public BlockHeader(Block block) {
		this.size = block.size();
		this.id = block.id();
	}

	public int getSize() {
		return size;
	}
	
	public int getId() {
		return id;
	}

	public void toStream(DataOutput out) throws IOException {
		out.writeInt(size);
		out.writeInt(id);
	}
	
}

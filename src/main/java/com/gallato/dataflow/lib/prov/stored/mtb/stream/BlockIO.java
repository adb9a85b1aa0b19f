/*
 * Static helpers for the block stream: fixed-width encodings of Date and UUID, a string read of a
 * given byte length, and writeBlock/readBlock, which pair a BlockHeader with a block body.
 * readBlock returns null for a size outside 1..0x40000000 (2^30) or an unknown id, and in that
 * case it reads nothing further.
 */
package com.gallato.dataflow.lib.prov.stored.mtb.stream;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;
import java.util.UUID;

public class BlockIO {

	public static void writeDate(DataOutput out, Date date) throws IOException {
		// A null date is stored as 0, and readDate turns 0 back into null, so a Date at epoch zero
		// comes back as null.
		out.writeLong(date == null ? 0L : date.getTime());
	}
	
	public static Date readDate(DataInput in) throws IOException {
		long time = in.readLong();
		return time == 0 ? null : new Date(time);
	}

	public static String readString(DataInput in, int text_size) throws IOException {
    	String text;
    	// A length of 0 gives null rather than an empty string.
    	if (text_size != 0) {
        	byte[] chars = new byte[text_size];
        	in.readFully(chars);
        	// Decoded with the platform default charset.
        	text = new String(chars);
    	} else {
    		text = null;
    	}
    	return text;
	}

	public static void writeUUID(DataOutput out, UUID uuid) throws IOException {
		out.writeLong(uuid.getMostSignificantBits());
		out.writeLong(uuid.getLeastSignificantBits());
	}

	public static UUID readUUID(DataInput in) throws IOException {
		// Java evaluates arguments left to right, so the most significant half is read first, the
		// same order writeUUID writes them.
		return new UUID(in.readLong(), in.readLong());
	}
	
	//--------------------------------------------------------------------------------------
	
	public static void writeBlock(DataOutput out, Block block) throws IOException {
		// The header goes first so that a reader knows the body length before it parses the body.
		new BlockHeader(block).toStream(out);
		block.toStream(out);
	}

	public static Block readBlock(DataInput in, BlockHeader header, boolean loadData) throws IOException {
		
		int size = header.getSize();
		// On this early return the stream stays at the start of the body, so the caller must skip
		// or stop.
		if (size <= 0 || size > 0x40000000)
			return null;
		
		switch (header.getId()) {
		case Block.idEventRaceTypeLatest:
		case Block.idEventTypeLatest:
			return new LatestDataBlock(in, header, loadData);
		case Block.idEventRaceTypeSequence:
		case Block.idEventTypeSequence:
			return new SequenceDataBlock(in, header, loadData);
		default:
			return null;
		}
	}
}

package com.gallato.datatypes.lib.api;

/**
 * Kinds of data type ids: the high nibble is 1 for sequence-time types (0x11-0x18), 2 for
 * latest types (0x21-0x26) and 3 for online types.
 */
public class DataTypes {

	public static boolean isSequenceTimeType(int type) {
		return (type & 0xF0) == 0x10;
	}

	public static boolean isLatestType(int type) {
		return (type & 0xF0) == 0x20;
	}
}

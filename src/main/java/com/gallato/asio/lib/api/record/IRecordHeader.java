package com.gallato.asio.lib.api.record;

/**
 * The header in front of every record: its id and the size of its body in bytes.
 */
public interface IRecordHeader {

	int getId();

	int getRecordSize();

}

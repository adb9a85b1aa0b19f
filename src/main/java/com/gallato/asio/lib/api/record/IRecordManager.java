package com.gallato.asio.lib.api.record;

/**
 * Decodes every record whose major number (the top byte of the id) a registered
 * {@link com.gallato.asio.lib.spi.record.IRecordFactory} claims, besides the session records of the
 * protocol itself.
 */
public interface IRecordManager extends IRecordFactory {

	void register(com.gallato.asio.lib.spi.record.IRecordFactory factory);

}

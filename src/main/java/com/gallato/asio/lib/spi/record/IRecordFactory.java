package com.gallato.asio.lib.spi.record;

import java.util.List;

/**
 * A record factory that a record manager finds through the service loader. It decodes the records
 * whose major number (id &amp; 0xff000000) is in getMajorNumbers.
 */
public interface IRecordFactory extends com.gallato.asio.lib.api.record.IRecordFactory {

	List<Integer> getMajorNumbers();

}

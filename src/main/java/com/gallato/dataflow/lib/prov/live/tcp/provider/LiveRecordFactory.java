/*
 * Builds live-data records from a header and buffer: it reports five major numbers, and read()
 * clears the low 16 bits of the header id and picks the record type from what remains, returning
 * null for anything it does not know.
 */
package com.gallato.dataflow.lib.prov.live.tcp.provider;

import com.gallato.asio.lib.api.record.IRecord;
import com.gallato.asio.lib.api.record.IRecordHeader;
import com.gallato.asio.lib.spi.record.IRecordFactory;
import com.gallato.dataflow.lib.prov.live.tcp.ConnectionStatus;
import com.gallato.dataflow.lib.prov.live.tcp.EventRaceWithData;
import com.gallato.dataflow.lib.prov.live.tcp.EventWithData;
import com.gallato.dataflow.lib.prov.live.tcp.HandleAlias;
import com.gallato.dataflow.lib.prov.live.tcp.HandleWithData;
import com.gallato.dataflow.lib.prov.live.tcp.LiveDataRequest;
import com.gallato.dataflow.lib.prov.live.tcp.LiveDataRequestResponse;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class LiveRecordFactory implements IRecordFactory {

	private List<Integer> majorNumbers = null;


	public LiveRecordFactory() {
		majorNumbers = new ArrayList<Integer>();
		majorNumbers.add(0x03000000);
		majorNumbers.add(0x10000000);
		majorNumbers.add(0x11000000);
		majorNumbers.add(0x12000000);
		majorNumbers.add(0x21000000);
	}


	@Override
	public List<Integer> getMajorNumbers() {
		// Returns the list held in the field itself, so whatever the caller does to it changes
		// this factory.
		return majorNumbers;
	}

	@Override
	public IRecord read(IRecordHeader header, ByteBuffer buffer) {
		// the major record id is held in the upper 16 bits
		switch(header.getId() & ~0xffff) {
		case 0x03000000:
			return new HandleAlias(buffer);
		case 0x11000000:
			return new EventWithData(header, buffer);
		case 0x10000000:
			return new EventRaceWithData(header, buffer);
		case 0x12000000:
			return new HandleWithData(header, buffer);
		// Example: header id 0x2110000A masks to 0x21100000, so the record is read as a
		// LiveDataRequest.
		case LiveDataProviderTCP.idLiveDataRequest:
			return new LiveDataRequest(buffer);
		case LiveDataProviderTCP.idLiveDataRequestResponse:
			return LiveDataRequestResponse.create(header, buffer);
		case LiveDataProviderTCP.idConnectionStatus:
			return new ConnectionStatus(buffer);
		default:
			return null;
		}
	}

}

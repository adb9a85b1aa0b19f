/*
 * Decodes the records the provider's keep-alive reader receives: it masks the low 16 bits of the
 * record id and builds either a session record (SignIn, Shutdown, UTCTime, Message) or a live-data
 * record. LiveDataProviderTCP then picks the handling by record type.
 */
package com.gallato.dataflow.lib.prov.live.tcp.provider;

import com.gallato.asio.lib.api.protocol.AbstractRecordFactory;
import com.gallato.asio.lib.api.protocol.RecordInfo;
import com.gallato.asio.lib.api.protocol.Shutdown;
import com.gallato.asio.lib.api.protocol.SignIn;
import com.gallato.asio.lib.api.protocol.UTCTime;
import com.gallato.asio.lib.api.protocol.device.Message;
import com.gallato.asio.lib.api.record.IRecord;
import com.gallato.dataflow.lib.prov.live.tcp.ConnectionStatus;
import com.gallato.dataflow.lib.prov.live.tcp.EventRaceWithData;
import com.gallato.dataflow.lib.prov.live.tcp.EventWithData;
import com.gallato.dataflow.lib.prov.live.tcp.HandleAlias;
import com.gallato.dataflow.lib.prov.live.tcp.HandleWithData;
import com.gallato.dataflow.lib.prov.live.tcp.LiveDataRequestResponse;

import java.nio.ByteBuffer;

public class RecordFactoryProvider extends AbstractRecordFactory {

	@Override
	public IRecord fromBuffer(RecordInfo info, ByteBuffer source) {
        // the major record id is held in the upper 16 bits
        switch(info.getId() & ~0xffff){
        // SignIn and Shutdown are needed even before Connected, because the provider's sign-in
        // step reacts to them.
        case SignIn.ID:
            return new SignIn(info,source);
        case Shutdown.ID:
            return Shutdown.create(info,source);
        case UTCTime.ID:
            return new UTCTime(source);
        // Message records are built here, but the provider's dispatcher has no branch for them;
        // when connected it logs them as ignored, and while waiting for sign-in they close the
        // connection.
        case 0x31000000:
            return new Message(info,source);
        case 0x03000000:
            return new HandleAlias(source);
        case 0x11000000:
            return new EventWithData(info, source);
        case 0x10000000:
            return new EventRaceWithData(info, source);
        case 0x12000000:
            return new HandleWithData(info, source);
        // This factory has no LiveDataRequest case, so such ids fall through to null.
        case LiveDataProviderTCP.idConnectionStatus:
            return new ConnectionStatus(source);
        case LiveDataProviderTCP.idLiveDataRequestResponse:
            return LiveDataRequestResponse.create(info,source);
		}
        // A null result reaches the provider's read handler, which logs and ignores it when
        // connected and closes the connection while waiting for sign-in.
        return null;
	}
}

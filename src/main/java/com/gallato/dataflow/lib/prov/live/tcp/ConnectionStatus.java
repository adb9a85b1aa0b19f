/*
 * Carries one flag as a two-byte record body: one constructor takes the boolean, the other reads
 * it from a buffer, and toBuffer writes it back.
 */
package com.gallato.dataflow.lib.prov.live.tcp;

import com.gallato.asio.lib.api.protocol.RecordInfo;
import com.gallato.asio.lib.api.record.IRecord;
import com.gallato.dataflow.lib.prov.live.tcp.provider.LiveDataProviderTCP;

import java.nio.ByteBuffer;

/**
 * Tells the client whether the server's own data source is up. Body: int16 1 (connected) or 0.
 */
public class ConnectionStatus implements IRecord {
    private final boolean connectedToDataSource;

    public ConnectionStatus(boolean connectedToDataSource) {
        this.connectedToDataSource = connectedToDataSource;
    }

    public ConnectionStatus(ByteBuffer buffer) {
        // Any nonzero short decodes as connected, so 2 or -1 read as true; the read moves the
        // buffer on by two bytes.
        this(buffer.getShort() != 0);
    }

    @Override public RecordInfo getHeader() {
        // The body length 2 must stay equal to the single putShort in toBuffer.
        return new RecordInfo(LiveDataProviderTCP.idConnectionStatus, 2);
    }

    @Override public void   toBuffer(ByteBuffer buffer) {
        buffer.putShort((short)(connectedToDataSource ? 1 : 0));
    }

    public boolean getConnectedToDataSource() {
        return connectedToDataSource;
    }

    @Override
    public String toString() {
        return "Connected to data source: " + connectedToDataSource;
    }
}

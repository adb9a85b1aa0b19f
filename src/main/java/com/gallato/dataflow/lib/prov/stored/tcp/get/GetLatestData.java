/*
 * Request for the latest stored data of one type, whose record carries only the type descriptor
 * because it has no fields of its own. A reply or an error is delivered to the optional callback,
 * and instances decoded from a buffer have no callback, so delivering to them does nothing.
 */
package com.gallato.dataflow.lib.prov.stored.tcp.get;

import com.gallato.asio.lib.api.record.IRecordHeader;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.dataflow.lib.api.stored.IStoredDataProvider;
import com.gallato.dataflow.lib.api.stored.LatestDataResult;
import com.gallato.dataflow.lib.api.stored.StoredDataResult;

import java.nio.ByteBuffer;

public class GetLatestData extends GetBase<LatestDataResult> {
    
    private IStoredDataProvider.ILatestDataCallback callback;
    
    public GetLatestData(TypeDescriptor descriptor) {
        this(descriptor, null);
    }

    public GetLatestData(TypeDescriptor descriptor, IStoredDataProvider.ILatestDataCallback callback) {
        super(descriptor);
        this.callback = callback;
    }

    public GetLatestData(IRecordHeader header, ByteBuffer buffer) {
        super(header, buffer);
    }

    @Override
    protected void setAndNotify(LatestDataResult data) {
        // The callback is null when the two-argument constructor was used or the request was
        // decoded from a buffer.
        if (callback != null)
            callback.setLatestData(data);
    }
    
    @Override
    public void setError() {
        // An error result carries no data, only the Error code.
        setAndNotify(new LatestDataResult(null, StoredDataResult.Code.Error));
    }


    @Override
    public String toString() {
        return "Latest " + getDescriptor();
    }

    @Override
    int thisId() {
        return 540016640;
    }

    @Override
    int thisSize() {
        // The descriptor is the whole payload, so the header size is just sizeBase.
        return 0;
    }

    @Override
    void thisToBuffer(ByteBuffer buffer) {
    }

}

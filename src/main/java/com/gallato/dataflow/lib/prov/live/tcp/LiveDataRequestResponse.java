/*
 * Wire record that answers a LiveDataRequest with a status and an optional message. The body
 * repeats the request's 38 bytes, then a short status code, then the message bytes. The three
 * factory methods build instances for sending and create builds them when decoding. The private
 * constructor accepts any status value.
 */
package com.gallato.dataflow.lib.prov.live.tcp;

import com.gallato.asio.lib.api.protocol.RecordInfo;
import com.gallato.asio.lib.api.record.IRecord;
import com.gallato.asio.lib.api.record.IRecordHeader;
import com.gallato.dataflow.lib.prov.live.tcp.provider.LiveDataProviderTCP;
import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.nio.ByteBuffer;

public class LiveDataRequestResponse implements IRecord {
    /**
     * Status codes are written as a short. A decoded value other than these three makes isOK,
     * isDenied and isError all return false.
     */
    private final static short OK = 0;
    private final static short Denied = 1;
    private final static short Error = 2;

    private final LiveDataRequest request;
    private final short response;
    private final String message;
    
    private LiveDataRequestResponse(LiveDataRequest request, short response, String message) {
        this.request = request;
        this.response = response;
        this.message = message;
    }
    
    public static LiveDataRequestResponse createOK(LiveDataRequest request) {
        return new LiveDataRequestResponse(request, OK, null);
    }

    public static LiveDataRequestResponse createDenied(LiveDataRequest request, String message) {
        return new LiveDataRequestResponse(request, Denied, message);
    }
    
    public static LiveDataRequestResponse createError(LiveDataRequest request, String message) {
        return new LiveDataRequestResponse(request, Error, message);
    }
    
    /**
     * Reads the echoed request, then the status, and treats whatever remains of the record as the
     * message.
     */
    public static LiveDataRequestResponse create(IRecordHeader header, ByteBuffer buffer) {
        int length = header.getRecordSize();

        LiveDataRequest request = new LiveDataRequest(buffer);
        short response  = buffer.getShort();
        // The message length is the record size minus the request's 38 bytes and the 2 status
        // bytes, so a 45-byte record leaves a 5-byte message.
        String message  = SerializationHelper.getString(buffer, length - request.getHeader().getRecordSize() - 2);

        return new LiveDataRequestResponse(request, response, message);
    }

    @Override public RecordInfo getHeader() {
        // size must match the bytes written by toBuffer
        return new RecordInfo(LiveDataProviderTCP.idLiveDataRequestResponse, 
                              request.getHeader().getRecordSize() + 2 + (message != null ? message.getBytes().length : 0));
    }

    @Override public void   toBuffer(ByteBuffer buffer) {
        request.toBuffer(buffer);
        buffer.putShort(response);
        // A null message, as createOK produces, writes nothing after the status, so the record
        // ends right there.
        if(message != null) buffer.put(message.getBytes());
    }

    public boolean isOK() { return response == OK; }
    public boolean isDenied() { return response == Denied; }
    public boolean isError() { return response == Error; }
    public String getMessage() { return message; }
    public LiveDataRequest getRequest() { return request; }
}

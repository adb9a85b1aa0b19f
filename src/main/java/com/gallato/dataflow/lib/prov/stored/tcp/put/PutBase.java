/*
 * Base for reply records that carry a reference number and a result of type R, with each subclass
 * supplying its record id, its size and how to write the result. Unlike the request base, the
 * header size is the subclass size alone, with no fixed prefix. The reference number taken from a
 * received header lets the reply be matched to its request, whose set method then takes the data.
 */
package com.gallato.dataflow.lib.prov.stored.tcp.put;

import com.gallato.asio.lib.api.protocol.RecordInfo;
import com.gallato.asio.lib.api.record.IRecord;
import com.gallato.asio.lib.api.record.IRecordHeader;

import java.nio.ByteBuffer;

public abstract class PutBase<R> implements IRecord {
    
    private final int refNum;
    private final R data;
    
    protected PutBase(int refNum, R data) {
        this.refNum = refNum;
        this.data = data;
    }

    protected PutBase(IRecordHeader header, R data) {
        // Only the reference-number bits of the received id are kept, so the reference number
        // ranges from 0 to 1048575.
        this(header.getId() & 1048575, data);
    }
    
    
    //--- Accessors ---
    
    public R getData() {
        return data;
    }
    
    public int getRefNum() {
        return refNum;
    }

    
    //--- Record interface ---
    
    @Override
    public IRecordHeader getHeader() {
        return new RecordInfo(thisId() | refNum, thisSize());
    }

    @Override
    public void toBuffer(ByteBuffer buffer) {
        thisToBuffer(buffer);
    }

    
    //--- toString ---
    
    @Override
    public String toString() {
        // Fails with NullPointerException if the record was built with null data.
        return data.toString();
    }

    //--- Derived Interface ---
    
    protected abstract int thisId();
    
    protected abstract int thisSize();
    
    protected abstract void thisToBuffer(ByteBuffer buffer);
    
}

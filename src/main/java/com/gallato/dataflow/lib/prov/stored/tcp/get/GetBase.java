/*
 * Base for request records that carry a type descriptor and a reference number, with each subclass
 * supplying its record id, the size of its own fields and how to write them. The header id is the
 * subclass id ORed with the reference number, and the header size is the descriptor size plus the
 * subclass size. When decoding, the descriptor is read from the buffer first, so subclass decoding
 * constructors must read their own fields after calling super. A reply record reaches the request
 * through set, which passes its data to setAndNotify.
 */
package com.gallato.dataflow.lib.prov.stored.tcp.get;

import com.gallato.asio.lib.api.protocol.RecordInfo;
import com.gallato.asio.lib.api.record.IRecord;
import com.gallato.asio.lib.api.record.IRecordHeader;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.dataflow.lib.prov.stored.tcp.put.PutBase;

import java.nio.ByteBuffer;

public abstract class GetBase<R> implements IRecord {

    private final TypeDescriptor descriptor;
    private int refNum;

    GetBase(TypeDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    GetBase(IRecordHeader header, ByteBuffer buffer) {
        this(new TypeDescriptor(buffer));
        // The mask keeps only the reference-number part of the header id, 0 through 1048575, and
        // drops the higher bits that carry the subclass id.
        setRefNum(header.getId() & 1048575);
    }

    
    //--- Accessors
    
    public TypeDescriptor getDescriptor() {
        return descriptor;
    }

    public void set(PutBase<R> put) {
        setAndNotify(put.getData());
    }
    
    /**
     * Final because the decoding constructor calls it, and an overridable call during construction
     * could run subclass code before the subclass fields are set.
     */
    public final void setRefNum(int refNum ) {
        this.refNum = refNum;
    }

    public int getRefNum() {
        return refNum;
    }
    
    //--- DATA MESSAGE ---

    public IRecordHeader getHeader() {
        // A value outside 0..1048575 would spill into the id bits after the OR, so it fails here
        // instead of producing a misleading header.
        if (refNum < 0 || refNum > 1048575)
            throw new RuntimeException("GetBase reference number");
        return new RecordInfo(thisId() | refNum, sizeBase + thisSize());
    }

    public void toBuffer(ByteBuffer buffer) {
        descriptor.toBuffer(buffer);
        thisToBuffer(buffer);
    }

    //--- Subclass Interface ---

    abstract int thisId();

    abstract int thisSize();

    abstract void thisToBuffer(ByteBuffer buffer);

    //--- Derived Interface ---

    protected void setAndNotify(R x) {
       // nothing so far
    }

    public abstract void setError();

    /**
     * Every request record starts with the descriptor, so this is the fixed part of each header
     * size.
     */
    static final int sizeBase = TypeDescriptor.size;

}

/*
 * Carries a text message with an optional blob, tagged with a kind, a race UUID and an object
 * UUID, as an IDataOnline record. It is built from values, or decoded from a DataOnlineBytes
 * payload through the private byte-array and buffer constructors. The payload is the kind int, the
 * two UUIDs and a text length int, which together make MIN_SIZE, then the text bytes, then the
 * blob as the rest of the payload.
 */
package com.gallato.dataflow.lib.api.data;

import com.gallato.util.lib.api.Comparators;
import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.util.Arrays;
import java.util.UUID;

public class DataOnlineMessage extends IDataOnline
{
    public DataOnlineMessage(long timestamp, int kind, UUID raceId, UUID deviceId, String text, byte[] blob)
    {
        super(timestamp);
        this.kind = kind;
        this.raceId = raceId;
        this.objectId = deviceId;
        this.text = text;
        this.blob = blob;
    }

    public DataOnlineMessage(DataOnlineBytes data)
    {
        // The payload bytes are decoded on their own; the timestamp comes from the DataOnlineBytes
        // header, not from the bytes.
        this(data.getTimestamp(), data.getBytes());
    }

    private DataOnlineMessage(long timestamp, java.nio.ByteBuffer buffer, int size)
    {
        super(timestamp);
        kind = buffer.getInt();
        raceId = SerializationHelper.getUUID(buffer);
        objectId = SerializationHelper.getUUID(buffer);
        int textLength = buffer.getInt();
        text = SerializationHelper.getString(buffer, textLength);
        // The blob is whatever follows the header and the text: a 60-byte payload with a 12-byte
        // text gives 60 - 40 - 12 = 8 blob bytes.
        blob = SerializationHelper.getBytes(buffer, size - MIN_SIZE - textLength);
    }

    private DataOnlineMessage(long timestamp, byte[] raw)
    {
        this(timestamp, java.nio.ByteBuffer.wrap(raw), raw.length);
    }

    public int getKind() { return kind; }
    public UUID getRaceId() { return raceId; }
    public UUID getObjectId() { return objectId; }
    public String getText() { return text; }
    public byte[] getBlob() { return blob; }

    @Override protected int this_size()
    {
        // The text part is sized by SerializationHelper.getStringSize, which has to agree with
        // what putString writes for the decoder to find the blob.
        return MIN_SIZE + SerializationHelper.getStringSize(text) +
            (blob == null ? 0 : blob.length);
    }

    @Override protected void this_to_buffer(java.nio.ByteBuffer buffer)
    {
        buffer.putInt(kind);
        SerializationHelper.putUUID(buffer, raceId);
        SerializationHelper.putUUID(buffer, objectId);
        SerializationHelper.putString(buffer, text);
        if (blob != null) buffer.put(blob);
    }

    @Override public String toString()
    {
        return super.toString() + ", '" + text + "', blob " + (blob == null ? null : blob.length + " bytes");
    }

    @Override public boolean equals(Object obj)
    {
        // Kind, race and object ids are not compared; equality uses the timestamp from IDataOnline
        // plus the text and the blob contents.
        return obj != null && obj instanceof DataOnlineMessage && super.equals(obj) &&
            Comparators.equalObjects(text, ((DataOnlineMessage)obj).text) &&
            Arrays.equals(blob, ((DataOnlineMessage)obj).blob);
    }

    @Override public int hashCode() { return super.hashCode(); }

    @Override public int id() { return 50; }

    /**
     * 40 bytes: 4 for kind, 16 each for the two UUIDs, and 4 for the text length that the decoder
     * reads.
     */
    public static final int MIN_SIZE = 40;

    private final int kind;
    private final UUID raceId;
    private final UUID objectId;
    private final String text;
    private final byte[] blob;
}

/*
 * Carries a text message with an optional binary blob, tagged with a kind, a device number and a
 * race UUID, as an IDataLatest record. Two public constructors build it from values, and the
 * DataLatestBytes constructor decodes a payload in the layout that this_to_buffer writes, through
 * the private byte-array and buffer constructors. The payload is a 32-byte header (kind int,
 * device long, race UUID, text byte-length int), then the text bytes, then the blob, which takes
 * every remaining byte.
 */
package com.gallato.dataflow.lib.api.data;

import com.gallato.util.lib.api.Comparators;
import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.util.Arrays;
import java.util.UUID;

public class DataLatestMessage extends IDataLatest
{
    public DataLatestMessage(int kind, long deviceId, long timestamp, String text, byte[] blob)
    {
        // The base identifier is built from the kind and the device number, so two messages with
        // the same kind and device share an identifier.
        super(new UUID(kind, deviceId), timestamp);
        this.kind = kind;
        this.deviceId = deviceId;
        raceId = null;
        this.text = text;
        this.blob = blob;
    }

    public DataLatestMessage(int kind, UUID raceId, UUID id, long time, String text, byte[] blob)
    {
        // deviceId is not assigned here and keeps its field default of 0.
        super(id, time);
        this.kind = kind;
        this.raceId = raceId;
        this.text = text;
        this.blob = blob;
    }

    /**
     * size is the payload length, which the byte-array constructor takes from raw.length; the blob
     * is what remains after the 32 header bytes and the k text bytes, so size 50 with k 8 leaves a
     * 10-byte blob.
     */
    private DataLatestMessage(UUID id, long timestamp, java.nio.ByteBuffer buffer, int size)
    {
        super(id, timestamp);
        kind = buffer.getInt();
        deviceId = buffer.getLong();
        raceId = SerializationHelper.getUUID(buffer);
        int k = buffer.getInt();
        text = SerializationHelper.getString(buffer, k);
        blob = SerializationHelper.getBytes(buffer, size - 32 - k);
    }

    private DataLatestMessage(UUID id, long timestamp, byte[] raw)
    {
        this(id, timestamp, java.nio.ByteBuffer.wrap(raw), raw.length);
    }

    public DataLatestMessage(DataLatestBytes data)
    {
        this(data.getIdentifier(), data.getTimestamp(), data.getBytes());
    }

    public int getKind() { return kind; }
    public long getDeviceId() { return deviceId; }
    public UUID getRaceId() { return raceId; }
    public String getText() { return text; }
    public byte[] getBlob() { return blob; }

    @Override protected int this_size()
    {
        // The 32 matches the fixed header that this_to_buffer writes: 4 for kind, 8 for deviceId,
        // 16 for raceId and 4 for the text length.
        return 32 + (text == null ? 0 : text.getBytes().length) + (blob == null ? 0 : blob.length);
    }

    @Override protected void this_to_buffer(java.nio.ByteBuffer buffer)
    {
        buffer.putInt(kind);
        buffer.putLong(deviceId);
        SerializationHelper.putUUID(buffer, raceId);
        buffer.putInt(text == null ? 0 : text.getBytes().length);
        if (text != null) buffer.put(text.getBytes());
        if (blob != null) buffer.put(blob);
    }

    @Override public String toString()
    {
        return super.toString() + ", '" + text + "', blob " + (blob == null ? null : blob.length + " bytes");
    }

    @Override public boolean equals(Object obj)
    {
        // Kind, device and race are not compared here, so equality rests on the base identifier
        // and timestamp plus the text and the blob contents.
        return obj != null && obj instanceof DataLatestMessage && super.equals(obj) &&
            Comparators.equalObjects(text, ((DataLatestMessage)obj).text) &&
            Arrays.equals(blob, ((DataLatestMessage)obj).blob);
    }

    /**
     * Hashes only the base fields, which equal objects always share, so it stays consistent with
     * equals.
     */
    @Override public int hashCode() { return super.hashCode(); }

    @Override public int id() { return 37; }

    private int kind;
    private long deviceId = 0;
    private UUID raceId;
    private final String text;
    private final byte[] blob;
}

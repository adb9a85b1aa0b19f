package com.gallato.dataflow.lib.api.data;

import com.gallato.util.lib.api.Comparators;
import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.util.Arrays;

/**
 * Carries a text message with an optional blob, tagged with a kind and a device number, as a
 * record keyed by sequence and time. It is built from values, or decoded from a
 * DataSequenceTimeBytes payload through the private byte-array and buffer constructors. The
 * payload is a 16-byte header (kind int, device long, text byte-length int), then the text bytes,
 * then the blob as the rest.
 */
public class DataSequenceMessage extends IDataSequenceTime
{
    public DataSequenceMessage(long sequence, long time,
        int kind, long deviceId, String text, byte[] blob)
    {
        super(sequence, time);
        this.kind = kind;
        this.deviceId = deviceId;
        this.text = text;
        this.blob = blob;
    }

    public DataSequenceMessage(DataSequenceTimeBytes data)
    {
        this(data.getSequence(), data.getTime(), data.getBytes());
    }

    private DataSequenceMessage(long sequence, long time, java.nio.ByteBuffer buffer, int size)
    {
        super(sequence, time);
        kind = buffer.getInt();
        deviceId = buffer.getLong();
        int k = buffer.getInt();
        text = SerializationHelper.getString(buffer, k);
        // The blob is what remains after the header and the text: a payload of 31 bytes with k 5
        // leaves 31 - 16 - 5 = 10 blob bytes.
        blob = SerializationHelper.getBytes(buffer, size - baseSize - k);
    }

    private DataSequenceMessage(long sequence, long time, byte[] raw)
    {
        this(sequence, time, java.nio.ByteBuffer.wrap(raw), raw.length);
    }

    @Override public int id() { return 21; }

    public int getKind() { return kind; }
    public long getDeviceId() { return deviceId; }
    public String getText() { return text; }
    public byte[] getBlob() { return blob; }

    @Override public int this_size()
    {
        // For a 5-byte text and a 10-byte blob this gives 16 + 5 + 10 = 31, the same length that
        // the decoder splits back apart.
        return baseSize + (text == null ? 0 : text.getBytes().length) +
                          (blob == null ? 0 : blob.length);
    }

    @Override public void this_to_buffer(java.nio.ByteBuffer buffer)
    {
        buffer.putInt(kind);
        buffer.putLong(deviceId);
        buffer.putInt(text == null ? 0 : text.getBytes().length);
        if (text != null) buffer.put(text.getBytes());
        if (blob != null) buffer.put(blob);
    }

    @Override public boolean equals(Object obj)
    {
        // Unlike the other message classes, this also compares kind and deviceId along with the
        // text and the blob contents.
        return obj != null && obj instanceof DataSequenceMessage && super.equals(obj) &&
            kind == ((DataSequenceMessage)obj).kind &&
            deviceId == ((DataSequenceMessage)obj).deviceId &&
            Comparators.equalObjects(text, ((DataSequenceMessage)obj).text) &&
            Arrays.equals(blob, ((DataSequenceMessage)obj).blob);
    }

    @Override public int hashCode() { return super.hashCode(); }

    private final int kind;
    private final long deviceId;
    private final String text;
    private final byte[] blob;

    /**
     * 4 for kind, 8 for deviceId and 4 for the text length.
     */
    private static final int baseSize = 16;
}

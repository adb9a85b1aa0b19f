/*
 * Parses a sensor record from the raw body of a DataSequenceTimeBytes and writes it back in the
 * same layout. The public constructor wraps the base's bytes and passes their length. The private
 * constructor reads the fixed head and takes everything after it as the payload. this_size and
 * this_to_buffer follow that read order, so a subclass-level round trip keeps the body layout.
 */
package com.gallato.dataflow.lib.api.data;

import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Sensor data of a competitor or a control. Body: UUID source id, int32 index, int32 sensor data
 * type, then the sensor payload (the rest).
 */
public class SensorDataSequenceTime extends IDataSequenceTime
{
    public SensorDataSequenceTime(DataSequenceTimeBytes base)
    {
        // The body has no length field, so the whole array length is used to size the payload.
        this(base.getSequence(), base.getTime(), ByteBuffer.wrap(base.getBytes()), base.getBytes().length);
    }

    private SensorDataSequenceTime(long sequence, long time, ByteBuffer buffer, int size)
    {
        super(sequence, time);
        sourceId = SerializationHelper.getUUID(buffer);
        index = buffer.getInt();
        sensorDataType = buffer.getInt();
        // size - baseSize is the payload length; for example, a 40-byte body leaves 16 bytes of
        // payload.
        sensorData = SerializationHelper.getBytesNotNull(buffer, size - baseSize);
    }

    @Override public int id() { return 0x17; }

    public UUID getSourceId() { return sourceId; }
    public int getIndex() { return index; }
    public int getSensorDataType() { return sensorDataType; }
    public byte[] getSensorData() { return sensorData; }

    @Override protected int this_size()
    {
        return baseSize + sensorData.length;
    }

    @Override protected void this_to_buffer(ByteBuffer buffer)
    {
        SerializationHelper.putUUID(buffer, sourceId);
        buffer.putInt(index);
        buffer.putInt(sensorDataType);
        buffer.put(sensorData);
    }

    @Override public String toString()
    {
        return "SensorData " + super.toString() + ", source " + sourceId + ", index " + index +
            ", type " + sensorDataType + ", " + sensorData.length + " bytes";
    }

    private final UUID sourceId;
    private final int index;
    private final int sensorDataType;
    private final byte[] sensorData;

    /**
     * This is 16 bytes of UUID plus 4 bytes each for index and sensorDataType.
     */
    private static final int baseSize = 24;
}

/*
 * The factory method only wraps a time, a type code and raw bytes in a private nested reading
 * class whose fields never change after construction.
 */
package com.gallato.model.lib.impl.sensor;

import com.gallato.model.lib.api.sensor.ISensorData;

import java.util.Arrays;

/**
 * Makes sensor readings from the sensor-data records.
 */
public class SensorDataFactory {

	public ISensorData createSensorData(long time, byte[] data, int type) {
		return new SensorData(time, data, type);
	}

	private static final class SensorData implements ISensorData {
		private final long time;
		private final byte[] data;
		private final int type;

		SensorData(long time, byte[] data, int type) {
			this.time = time;
			// The caller's array is stored, not copied, so later changes to it show in toString.
			this.data = data;
			this.type = type;
		}

		@Override
		public String toString() {
			return "SensorData(" + time + ", type " + type + ", " + Arrays.toString(data) + ")";
		}
	}
}

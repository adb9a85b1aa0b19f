/*
 * Builds model positions and coordinates for callers of IPositionFactory. Each method passes its
 * arguments to a Position or Coordinate constructor, and the factory holds no state.
 */
package com.gallato.model.lib.impl.data;

import com.gallato.model.lib.api.data.IPosition;
import com.gallato.model.lib.api.data.IPositionFactory;
import com.gallato.model.lib.api.spatial.ICoordinate;
import com.gallato.model.lib.impl.spatial.Coordinate;

import java.nio.ByteBuffer;

/**
 * Makes Position and Coordinate objects.
 */
public class PositionFactory implements IPositionFactory {

	@Override
	public IPosition createPosition(double lon, double lat) {
		// Time, height, direction and speed are 0, and the six-argument constructor also sets m to
		// 0 and gpsTiming to false.
		return new Position(0, lon, lat, 0, 0, 0);
	}

	@Override
	public IPosition createPosition(double lon, double lat, double height, double speed, double direction, double m,
			long timestamp) {
		// Same as the full form with gpsTiming false.
		return createPosition(lon, lat, height, speed, direction, m, timestamp, false);
	}

	@Override
	public IPosition createPosition(double lon, double lat, double height, double speed, double direction, double m,
			long timestamp, boolean gpsTiming) {
		// Swaps the order here: the factory takes speed before direction, while Position's
		// constructor takes direction before speed.
		return new Position(timestamp, lon, lat, height, direction, speed, m, gpsTiming);
	}

	@Override
	public ICoordinate createCoordinate(double x, double y) {
		return new Coordinate(x, y);
	}

	@Override
	public IPosition createCompressedPosition(ByteBuffer buffer) {
		// Consumes 16 bytes from the buffer's current position; the result has time stamp 0 and m
		// 0 until setM is called.
		return new Position(buffer);
	}
}

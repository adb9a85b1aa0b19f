/*
 * Creates positions and plain coordinates, and decodes compressed positions. PositionFactory
 * implements it by passing the arguments through to Position's constructors.
 */
package com.gallato.model.lib.api.data;

import com.gallato.model.lib.api.spatial.ICoordinate;

import java.nio.ByteBuffer;

public interface IPositionFactory {
	IPosition createPosition(double lon, double lat);

	/**
	 * In PositionFactory this form passes gpsTiming false.
	 */
	IPosition createPosition(double lon, double lat, double height, double speed, double direction, double m,
			long timestamp);

	/**
	 * The argument order is speed then direction, which is the reverse of Position's constructor.
	 */
	IPosition createPosition(double lon, double lat, double height, double speed, double direction, double m,
			long timestamp, boolean gpsTiming);

	ICoordinate createCoordinate(double x, double y);

	/**
	 * Reads a position in the compressed form written by IPosition.serialize.
	 */
	IPosition createCompressedPosition(ByteBuffer buffer);
}

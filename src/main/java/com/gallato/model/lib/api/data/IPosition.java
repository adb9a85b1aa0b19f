/*
 * Contract for timed positions that model code reads and compares by time stamp. Position
 * implements it, and its getSize and serialize produce the compressed bytes that
 * IPositionFactory.createCompressedPosition reads back.
 */
package com.gallato.model.lib.api.data;

import com.gallato.model.lib.api.attachment.IAttachmentKey;

import java.nio.ByteBuffer;

/**
 * A timed geographic position (degrees) with height, speed, direction and route offset m.
 */
public interface IPosition {
	double getLongitude();

	double getLatitude();

	double getHeight();

	double getSpeed();

	double getDirection();

	double getM();

	/**
	 * This is the only setter here, because m is not part of Position's compressed form and is set
	 * after reading.
	 */
	void setM(double offset);

	long getTimestamp();

	boolean isGPSTiming();

	/**
	 * In Position, before and after compare strictly, so two equal time stamps give false for
	 * both.
	 */
	boolean before(IPosition pos);

	boolean before(long timestamp);

	boolean after(IPosition pos);

	boolean after(long timestamp);

	<T> T getAttachment(IAttachmentKey key);

	void setAttachment(IAttachmentKey key, Object value);

	int getSize();

	void serialize(ByteBuffer buf);
}

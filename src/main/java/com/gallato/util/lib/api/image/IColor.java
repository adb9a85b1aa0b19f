/*
 * Colour as four channel getters plus a sized binary form.
 */
package com.gallato.util.lib.api.image;

import java.nio.ByteBuffer;

public interface IColor {
	int getAlpha();

	int getRed();

	int getGreen();

	int getBlue();

	int getSize();

	void serialize(ByteBuffer buffer);
}

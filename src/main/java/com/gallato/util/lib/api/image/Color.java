package com.gallato.util.lib.api.image;

import java.nio.ByteBuffer;

/**
 * An ARGB colour. Its binary form is the 4-byte ARGB int.
 */
public class Color implements IColor {
	public static final Color BLACK = new Color(0xFF000000);

	private final int argb;

	public Color(int argb) {
		this.argb = argb;
	}

	/**
	 * Parses hex "RRGGBB" or "AARRGGBB", with or without a leading '#' or "0x". Six digits give
	 * an opaque colour.
	 */
	public Color(String value) {
		String hex = value.trim();
		if (hex.startsWith("#")) {
			hex = hex.substring(1);
		} else if (hex.startsWith("0x") || hex.startsWith("0X")) {
			hex = hex.substring(2);
		}
		int parsed = (int) Long.parseLong(hex, 16);
		this.argb = hex.length() <= 6 ? 0xFF000000 | parsed : parsed;
	}

	@Override
	public int getAlpha() {
		return (argb >>> 24) & 0xFF;
	}

	@Override
	public int getRed() {
		return (argb >>> 16) & 0xFF;
	}

	@Override
	public int getGreen() {
		return (argb >>> 8) & 0xFF;
	}

	@Override
	public int getBlue() {
		return argb & 0xFF;
	}

	@Override
	public int getSize() {
		return 4;
	}

	@Override
	public void serialize(ByteBuffer buffer) {
		buffer.putInt(argb);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Color && ((Color) o).argb == argb;
	}

	@Override
	public int hashCode() {
		return argb;
	}

	@Override
	public String toString() {
		return String.format("#%08X", argb);
	}
}

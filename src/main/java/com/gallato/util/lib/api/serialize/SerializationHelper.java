package com.gallato.util.lib.api.serialize;

import com.gallato.util.lib.api.UtilLocator;
import com.gallato.util.lib.api.image.Color;
import com.gallato.util.lib.api.image.IColor;
import com.gallato.util.lib.api.image.IImage;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Binary layouts shared by all serialize methods and ByteBuffer constructors:
 * string = int byte length + UTF-8 bytes (null and "" both as length 0, read back as null);
 * UUID = 16 bytes, most then least significant long (null as zeros, read back as null);
 * boolean = int 1/0; colour and image = byte 1/0 presence flag + the object's own serialize,
 * where an image body is its URL string then its description string.
 */
public class SerializationHelper {

	/**
	 * Byte count of the UTF-8 form, without the 4-byte length prefix; 0 for null.
	 */
	public static int getStringSize(String s) {
		return s == null ? 0 : s.getBytes(StandardCharsets.UTF_8).length;
	}

	public static void putString(ByteBuffer b, String s) {
		if (s == null) {
			b.putInt(0);
		} else {
			byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
			b.putInt(bytes.length);
			b.put(bytes);
		}
	}

	public static String getString(ByteBuffer b) {
		return getString(b, b.getInt());
	}

	public static String getString(ByteBuffer b, int byteLength) {
		byte[] bytes = getBytes(b, byteLength);
		return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
	}

	/**
	 * Null when length is 0.
	 */
	public static byte[] getBytes(ByteBuffer b, int length) {
		if (length <= 0) {
			return null;
		}
		return getBytesNotNull(b, length);
	}

	public static byte[] getBytesNotNull(ByteBuffer b, int length) {
		byte[] bytes = new byte[Math.max(0, length)];
		b.get(bytes);
		return bytes;
	}

	public static void putUUID(ByteBuffer b, UUID id) {
		b.putLong(id == null ? 0 : id.getMostSignificantBits());
		b.putLong(id == null ? 0 : id.getLeastSignificantBits());
	}

	public static UUID getUUID(ByteBuffer b) {
		long most = b.getLong();
		long least = b.getLong();
		return most == 0 && least == 0 ? null : new UUID(most, least);
	}

	public static boolean getBoolean(ByteBuffer b) {
		return b.getInt() != 0;
	}

	public static void putIColor(ByteBuffer b, IColor color) {
		b.put((byte) (color == null ? 0 : 1));
		if (color != null) {
			color.serialize(b);
		}
	}

	public static IColor getColor(ByteBuffer b) {
		return b.get() == 0 ? null : new Color(b.getInt());
	}

	public static void putIImage(ByteBuffer b, IImage image) {
		b.put((byte) (image == null ? 0 : 1));
		if (image != null) {
			image.serialize(b);
		}
	}

	/**
	 * The image is made by the image loader from the URL read.
	 */
	public static IImage getIImage(ByteBuffer b) throws MalformedURLException {
		if (b.get() == 0) {
			return null;
		}
		String url = getString(b);
		String description = getString(b);
		IImage image = UtilLocator.getImageLoader().loadImage(new URL(url), true);
		if (image != null && description != null) {
			image.setDescription(description);
		}
		return image;
	}
}

package com.gallato.util.lib.api.image;

import java.net.URL;
import java.nio.ByteBuffer;

/**
 * An image known by its URL. Its binary form is read back by SerializationHelper.getIImage.
 */
public interface IImage {
	URL getUrl();

	void setDescription(String description);

	int getSize();

	void serialize(ByteBuffer buffer);
}

package com.gallato.androidlib.api;

import com.gallato.util.lib.api.image.IImage;
import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.net.URL;
import java.nio.ByteBuffer;

/**
 * An image known by its URL; the screens load the picture itself from that URL (with Glide).
 * Its binary form is the URL and the description, as SerializationHelper.getIImage reads them.
 */
public class AndroidImage implements IImage
{
	private final URL url;
	private String description;

	public AndroidImage(URL url)
	{
		this.url = url;
	}

	@Override
	public URL getUrl()
	{
		return url;
	}

	@Override
	public void setDescription(String description)
	{
		this.description = description;
	}

	@Override
	public int getSize()
	{
		return 8 + SerializationHelper.getStringSize(url.toString()) + SerializationHelper.getStringSize(description);
	}

	@Override
	public void serialize(ByteBuffer buffer)
	{
		SerializationHelper.putString(buffer, url.toString());
		SerializationHelper.putString(buffer, description);
	}
}

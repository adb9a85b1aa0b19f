/*
 * Both overloads build an AndroidImage straight from the URL and ignore the boolean flag, so the
 * listener variant calls back on the caller's thread before returning.
 */
package com.gallato.androidlib.api;

import com.gallato.util.lib.api.image.IImage;
import com.gallato.util.lib.api.image.IImageLoader;
import com.gallato.util.lib.api.image.IImageLoaderListener;

import java.net.URL;

public class AndroidImageLoader implements IImageLoader
{

	@Override
	public IImage loadImage(URL url, boolean synchronious)
	{
		return new AndroidImage(url);
	}

	@Override
	public void loadImage(URL url, boolean async, IImageLoaderListener listener)
	{
		listener.imageLoaded(new AndroidImage(url));
	}

}

/*
 * Loads an image by URL, either returning it or calling a listener.
 */
package com.gallato.util.lib.api.image;

import java.net.URL;

public interface IImageLoader {
	IImage loadImage(URL url, boolean allowCache);

	void loadImage(URL url, boolean allowCache, IImageLoaderListener listener);
}

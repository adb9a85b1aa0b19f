/*
 * Callback that receives a loaded IImage.
 */
package com.gallato.util.lib.api.image;

public interface IImageLoaderListener {
	void imageLoaded(IImage image);
}

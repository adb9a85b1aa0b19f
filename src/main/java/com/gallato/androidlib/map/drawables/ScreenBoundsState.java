package com.gallato.androidlib.map.drawables;

/**
 * Result of checking the camera bounds: keep them, zoom in, or zoom out.
 */
public enum ScreenBoundsState {
	/**
	 * Just nice screen bounds
	 */
	OK,
	/**
	 * The camera screen bounds are too big and we can upgrade them by zoomingIn
	 */
	ZOOM_IN,
	/**
	 * The camera screen bounds are too small and we have to zoom out to see better
	 */
	ZOOM_OUT;
}

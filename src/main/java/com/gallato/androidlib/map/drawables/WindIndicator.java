/*
 * Draws a compass in the top-left corner of the map canvas, turned against the camera bearing,
 * and, when a wind estimator is given, a wind arrow on it and the wind angle as text at its
 * center. The constructor loads and scales the bitmaps and sets up the paints. After that,
 * drawOnCanvas rebuilds one shared Matrix for the compass and again for the arrow on every frame.
 * How the arrow and text are shown depends on whether the estimator finds wind applicable and on
 * its confidence value. destroy recycles both bitmaps.
 */
package com.gallato.androidlib.map.drawables;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.google.android.gms.maps.model.CameraPosition;
import com.gallato.androidlib.App;
import com.gallato.androidlib.R;
import com.gallato.androidlib.base.Convert;
import com.gallato.androidlib.map.TracProjection;
import com.gallato.wind.lib.api.IWindDirectionEstimator;

public class WindIndicator extends DrawableComponent {

	private final IWindDirectionEstimator windProvider;

	private final static int paddingDP = 10;
	private static final float windOrientationTextSizeDP = 15f;
	private final float windOrientationTextSizePX;

	private final Matrix matrix = new Matrix();

	private int paddingPX;
	/**
	 * Static, so it is shared by every instance, and each constructor overwrites it with its own
	 * compass half-width.
	 */
	private static float bitmapCenter;

	private final Bitmap bitmapCompass;
	private final Bitmap bitmapWindArrow;

	final private Paint paintWindDirection = createPaint();
	final private Paint paintBitmap = createPaint();
	final private Paint paintBitmapTransparent = createPaint();

	/**
	 * The degree sign, appended to the numeric wind angle.
	 */
	private static final char degreesChar = 0xB0;

	public WindIndicator(IWindDirectionEstimator windProvider) {

		final Bitmap originalBmp = BitmapFactory.decodeResource(getResources(true), R.drawable.ic_compass_needle);
		this.bitmapCompass = originalBmp.copy(Bitmap.Config.ARGB_8888, true);

		int side = originalBmp.getWidth();
		originalBmp.recycle();

		// Integer division happens before the float conversion, so an odd width such as 101 gives
		// 50, not 50.5.
		float center = side / 2;

		// compute the padding which we need around bitmap for angle text
		this.paddingPX = Convert.dpToPx(paddingDP);
		this.windOrientationTextSizePX = Convert.dpToPx(windOrientationTextSizeDP);

		bitmapCenter = center;

		// The arrow's height is half the compass radius, so it fits between the compass center and
		// its rim.
		float windArrowSide = bitmapCenter / 2f;

		if (windProvider != null) {
			this.windProvider = windProvider;

			Bitmap orig = BitmapFactory.decodeResource(getResources(true), R.drawable.ic_compass_wind);
			// The arrow is scaled uniformly so that its height equals windArrowSide; its width
			// keeps the bitmap's aspect ratio.
			float scale = windArrowSide / orig.getHeight();
			bitmapWindArrow = Bitmap.createScaledBitmap(
					orig,
					Math.round(orig.getWidth() * scale),
					Math.round(windArrowSide),
					true);
			orig.recycle();
		} else {
			this.windProvider = null;
			this.bitmapWindArrow = null;
		}

		init();
	}

	private void init() {
		this.paintWindDirection.setColor(Color.WHITE);
		this.paintWindDirection.setTextSize(windOrientationTextSizePX);
		this.paintWindDirection.setTextAlign(Paint.Align.CENTER);

		// Alpha 100 of 255 draws the arrow about 40% opaque, which marks low-confidence wind.
		this.paintBitmapTransparent.setAlpha(100);
	}

	@Override
	public void drawOnCanvas(final Canvas canvas,
							 long raceTime,
							 boolean invalidateData,
							 boolean courseLayingMode,
							 final TracProjection projection,
							 final CameraPosition cameraPosition) {

		// compass rotation
		matrix.reset();
		// Moves the compass center to the origin, rotates it against the map bearing, then places
		// it so its top-left corner sits paddingPX in from the canvas corner.
		matrix.preTranslate(-bitmapCenter, -bitmapCenter);
		matrix.postRotate(-cameraPosition.bearing);
		matrix.postTranslate(paddingPX + bitmapCenter, paddingPX + bitmapCenter);

		canvas.drawBitmap(bitmapCompass, matrix, paintBitmap);

		if (windProvider != null) {
			int wd = windProvider.getWindDirection();

			String windAngleText = String.valueOf(wd);

			//wind arrow rotation
			int windAngle = wd > 180f ? wd - 180 : wd + 180;

			// TODO: set color according to confidence
			if (!windProvider.isWindApplicable(App.getEventData())) {
				drawWindText(canvas, "--");
				return;
			}

			// Confidence 1, 3 or 5 draws an opaque arrow and -1 draws a translucent one; any other
			// value shows "--" with no arrow.
			switch (windProvider.getWindConfidence()) {

				case 1:
				case 3:
				case 5:
					drawArrow(canvas, cameraPosition.bearing, windAngle, paintBitmap);
					drawWindText(canvas, windAngleText + degreesChar);
					break;
				case -1:
					drawArrow(canvas, cameraPosition.bearing, windAngle, paintBitmapTransparent);
					drawWindText(canvas, windAngleText + degreesChar);
					break;
				default:
					drawWindText(canvas, "--");
			}
		}
	}

	@Override
	public void destroy() {
		if (bitmapCompass != null) {
			bitmapCompass.recycle();
		}
		if (bitmapWindArrow != null) {
			bitmapWindArrow.recycle();
		}
	}

	private void drawArrow(final Canvas canvas, final float mapBearing, final int windAngle, final Paint paint) {

		//wind arrow rotation
		matrix.reset();
		// The pivot is the arrow's horizontal middle, bitmapCenter below its top edge, so after
		// rotation the arrow sits in the outer half of the compass radius.
		matrix.preTranslate(bitmapWindArrow.getWidth() / -2f, -bitmapCenter);
		matrix.postRotate(-mapBearing + windAngle);
		matrix.postTranslate(paddingPX + bitmapCenter, paddingPX + bitmapCenter);

		canvas.drawBitmap(bitmapWindArrow, matrix, paint);
	}

	private void drawWindText(final Canvas canvas, final String windAngleText) {
		// The baseline is shifted down by half the text size so the text sits roughly centered on
		// the compass center.
		canvas.drawText(windAngleText, paddingPX + bitmapCenter, paddingPX + bitmapCenter
				+ windOrientationTextSizePX / 2, paintWindDirection);
	}
}

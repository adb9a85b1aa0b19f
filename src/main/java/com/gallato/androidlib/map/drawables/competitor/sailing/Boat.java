/*
 * Draws one sailing competitor on a map canvas in three separate passes, chosen by the layer
 * argument: a dashed trail, a text label and the scaled, rotated hull icon. Setup fixes the
 * colours, builds the hull outline and inner shape in their own coordinate space and pre-renders
 * two label background bitmaps. On each draw the current position is looked up for the given time;
 * getCanvasMatrix then maps the hull onto the screen and also writes scaleFactor, boatRadius and
 * screenPosition, which the label and the follow-mode circle read afterwards, so it must run first
 * in those layers. Scratch paths, matrix and bounds are shared by all layers and overwritten on
 * every call, and nothing may be drawn after dispose.
 */
package com.gallato.androidlib.map.drawables.competitor.sailing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Log;

import com.google.android.gms.maps.model.CameraPosition;
import com.gallato.androidlib.api.ApiHelper;
import com.gallato.androidlib.base.Convert;
import com.gallato.androidlib.map.DrawHelper;
import com.gallato.androidlib.map.TracProjection;
import com.gallato.androidlib.map.drawables.DrawableComponent;
import com.gallato.androidlib.map.drawables.competitor.CompetitorMarker;
import com.gallato.androidlib.map.drawables.competitor.CompetitorMarkerManager;
import com.gallato.calculation.lib.api.data.IGPSDataSet;
import com.gallato.calculation.lib.api.data.IMovingCompetitor;
import com.gallato.calculation.lib.impl.data.gps.GPSPos;
import com.gallato.model.lib.api.data.IPosition;
import com.gallato.model.lib.api.event.ICompetitor;
import com.gallato.model.lib.api.event.RaceCompetitorStatusType;

import java.util.List;

/**
 * Warning:
 * This class might not be the most optimized drawing logic
 * It should be used as a basis to optimize over time
 * 
 */
public class Boat extends CompetitorMarker
{
	/**
	 * Used as the log tag for unknown layers.
	 */
	private final static String CLASS_NAME = Boat.class.getSimpleName();
	/**
	 * Alpha out of 255 for the boat-coloured block at the left of both label bitmaps.
	 */
	private final static int ALPHA = 220;
	private final static int LABEL_WIDTH_LEFT_DP = 32;
	private final static int LABEL_PADDING_RIGHT_DP = 8;
	private final static int LABEL_HEIGHT_DP = 20;
	private final static int LABEL_TEXT_SIZE_DP = 12;
	/**
	 * Pixel sizes are computed once, when the class loads, from the dp values above.
	 */
	private final static int LABEL_WIDTH_LEFT_PX = Convert.dpToPx(LABEL_WIDTH_LEFT_DP);
	private final static int LABEL_PADDING_RIGHT_PX = Convert.dpToPx(LABEL_PADDING_RIGHT_DP);
	private final static int LABEL_HEIGHT_PX = Convert.dpToPx(LABEL_HEIGHT_DP);
	private final static int LABEL_TEXT_SIZE_PX = Convert.dpToPx(LABEL_TEXT_SIZE_DP);
	/**
	 * Reference height: target pixel sizes are divided by it to get scaleFactor, and the
	 * follow-mode circle radius is this value times scaleFactor.
	 */
	private static final float baseHeightPX = 83.54f;
	/**
	 * Alpha for the contrast fill, which is black here on a light boat colour; blackAlpha is used
	 * with white on a dark one.
	 */
	private static final float whiteAlpha = 90;
    private static final float blackAlpha = 170;
	
	private final String name;
	/**
	 * Colour resolved once; getBoatColor swaps in light gray while the boat is lagging.
	 */
	private final int boatColor;
	/**
	 * Unscaled shapes that are never modified; each draw transforms them into tempOuterPath and
	 * tempInnerPath.
	 */
	private Path orgOuterPath;	// not scaled path
	private Path orgInnerPath;	// not scaled path
	/**
	 * Written by getCanvasMatrix and read by the follow-mode circle, so it holds the value from
	 * the most recent matrix.
	 */
	private float scaleFactor;
	/**
	 * Half the scaled hull height, rounded; used to push the label clear of the hull.
	 */
	private int boatRadius;
	private int boatLengthM;
	private int boatMinSizePX;
	
	private Bitmap labelBitmapDeselected;
	/**
	 * Twice the deselected height and 24 dp wider, leaving room for a second line with the speed.
	 */
	private Bitmap labelBitmapSelected;
	private Paint labelPaint;
	private Paint circlePaint = DrawableComponent.createPaint();
	private Paint innerPaint;
	private Paint innerPaintDisabled;
	private Paint outerFillPaint;
	private boolean isDark;
	/**
	 * Dashed trail paint; its alpha is reset on each trail draw because selected and unselected
	 * trails share it.
	 */
	private Paint fgSelPaint;
	
	/**
	 * Scratch objects reused on every draw rather than allocated each frame.
	 */
	private Path tempOuterPath = new Path();
	private Path tempInnerPath = new Path();
	private Matrix matrix = new Matrix();
	private RectF boatOuterBounds = new RectF();

	
	/**
	 * boatColor, isDark and name must be set before init, because init reads them for paints and
	 * label width. Paints and labels baked in init take getBoatColor at construction, so a boat
	 * lagging then keeps light gray there.
	 */
	public Boat(CompetitorMarkerManager mrkManager, ICompetitor boatEntity, IGPSDataSet gpsData, int timeoutMs, int deadOutMs, int trailDurationMs, int boatLengthM, int boatMinSizeDP)
	{
		super(mrkManager, boatEntity, gpsData);
		boatColor = ApiHelper.getColorCode(boatEntity.getColor());
		isDark = ApiHelper.isColorDark(boatColor);
		name = boatEntity.getShortName();
		this.boatLengthM = boatLengthM;
		this.boatMinSizePX =  Convert.dpToPx(boatMinSizeDP);
		this.setTimeoutMs(timeoutMs);
		this.setDeadoutMs(deadOutMs);
		this.getTrail().setTimeout(trailDurationMs);
		init();
	}
	
	/**
	 * Builds the hull paths, paints and both label bitmaps once; paints and bitmaps are later
	 * changed only in alpha and colour.
	 */
	private void init()
	{

		// Hull outline: its on-curve points run from (17.5, 5.5) down to about y 83.5, between x
		// 5.5 and 28.5.
		orgOuterPath = new Path();
		orgOuterPath.moveTo(17.5f, 5.5f);
		orgOuterPath.cubicTo(28.92f, 5.46f, 28.5f, 77.5f, 28.5f, 77.5f);
		orgOuterPath.cubicTo(28.5f, 77.5f, 27.41f, 82.99f, 23.5f, 83.5f);
		orgOuterPath.cubicTo(19.59f, 84.01f, 17.9f, 83.54f, 12.5f, 83.5f);
		orgOuterPath.cubicTo(7.1f, 83.46f, 5.5f, 77.5f, 5.5f, 77.5f);
		orgOuterPath.cubicTo(5.5f, 77.5f, 6.08f, 5.54f, 17.5f, 5.5f);
		orgOuterPath.close();
		// Inner shape sits in the lower part of the outline, from y 38.41 to about 78.6.
		orgInnerPath = new Path();
		orgInnerPath.moveTo(17.08f, 38.41f);
		orgInnerPath.cubicTo(24.53f, 38.39f, 24.5f, 75.53f, 24.5f, 75.53f);
		orgInnerPath.cubicTo(24.5f, 75.53f, 23.79f, 78.35f, 21.24f, 78.61f);
		orgInnerPath.cubicTo(18.69f, 78.88f, 17.59f, 78.64f, 14.07f, 78.61f);
		orgInnerPath.cubicTo(10.54f, 78.59f, 9.5f, 75.53f, 9.5f, 75.53f);
		orgInnerPath.cubicTo(9.5f, 75.53f, 9.64f, 38.43f, 17.08f, 38.41f);
		orgInnerPath.close();
		
		// create paint possibly reuse
		innerPaint = new Paint();
		innerPaint.setColor(this.getBoatColor());
		innerPaint.setAntiAlias(true);
		innerPaint.setStyle(Paint.Style.FILL);

		// Copies innerPaint so the gray version keeps antialiasing and fill style.
		innerPaintDisabled = new Paint(innerPaint);
		innerPaintDisabled.setColor(DrawableComponent.DISABLED_COLOR);
		innerPaintDisabled.setAlpha(90);

		outerFillPaint = new Paint();
		outerFillPaint.setAntiAlias(true);
		outerFillPaint.setStyle(Paint.Style.FILL);
		// White on dark boat colours and black on light ones, for contrast inside the hull.
		outerFillPaint.setColor(isDark ? 0xFFFFFFFF : 0xFF000000);
		outerFillPaint.setAlpha((int) (isDark ? blackAlpha : whiteAlpha));
		
        labelPaint = new Paint();
        labelPaint.setAntiAlias(true);
        labelPaint.setTextSize(LABEL_TEXT_SIZE_PX);
        // Text width plus padding on both sides. Example: text 40 px and padding 16 px give 72 px,
        // so the deselected bitmap is 72 + LABEL_WIDTH_LEFT_PX wide.
        int labelWidth = Math.round(labelPaint.measureText(name)) + 2* LABEL_PADDING_RIGHT_PX;
        labelBitmapDeselected = Bitmap.createBitmap(labelWidth + LABEL_WIDTH_LEFT_PX, LABEL_HEIGHT_PX, Bitmap.Config.ARGB_8888);
        createDeselectedLabel(labelBitmapDeselected, labelWidth);
        
        labelBitmapSelected = Bitmap.createBitmap(labelWidth + LABEL_WIDTH_LEFT_PX + Convert.dpToPx(24), LABEL_HEIGHT_PX*2, Bitmap.Config.ARGB_8888);
        createSelectedLabel(labelBitmapSelected, labelWidth + Convert.dpToPx(24));
        
        fgSelPaint = new Paint();
        fgSelPaint.setColor(this.getBoatColor());
        fgSelPaint.setStyle(Paint.Style.STROKE);
        // Dashes of 5 px with gaps of 2 px.
        fgSelPaint.setPathEffect(new DashPathEffect(new float[] { 5, 2 }, 0));
        fgSelPaint.setStrokeWidth(2);
	}
	
	/**
	 * Each post step applies after the earlier ones, so the hull is centred, scaled, turned about
	 * its own centre and then moved to its screen point.
	 */
	private Matrix getCanvasMatrix(IPosition curGPS, TracProjection projection, CameraPosition camera)
	{
		// use matrix to scale boat
    	matrix.reset();
    	// Moves the point (17.21, 44.755) of the path space to the origin so scale and rotation
    	// pivot there.
    	matrix.preTranslate(-17.21f, -44.755f); // translate to center/
		
    	// scale depending on zoom level; translate boat length in meter to pixel
    	float boatLengthPX = Convert.dpToPx(DrawHelper.calculateMtoDP(camera.zoom, boatLengthM));
    	// don't zoom in smaller than x px
    	
    	float curHeightPX = baseHeightPX;
    	// The larger of the minimum size and the real length wins. Example: min 40 px, length 20
    	// px gives max(0.479, 0.239) = 0.479, and boatRadius = round(83.54 * 0.479 / 2) = 20.
    	scaleFactor = Math.max(boatMinSizePX / curHeightPX, boatLengthPX / curHeightPX);
    	float scale = scaleFactor;
    	boatRadius = Math.round(curHeightPX * scale / 2);
    	
    	
    	// After scaling, the hull is turned by GPS direction minus camera bearing, so it follows
    	// the course on a rotated map.
    	matrix.postScale(scale, scale);

    	// rotate around center
    	matrix.postRotate((float) (curGPS.getDirection() - camera.bearing));
		// set position on map
		screenPosition  = DrawHelper.getScreenLocation(projection, curGPS.getLatitude(), curGPS.getLongitude());
		// screenPosition is kept in a field, and the label and circle code read it after this
		// call.
		matrix.postTranslate(screenPosition.x, screenPosition.y);

		return matrix;
	}
    
	/**
	 * Fills only the background: the boat-coloured block on the left and white on the right; text
	 * is drawn each frame.
	 */
	private void createDeselectedLabel(Bitmap bitmap, int labelWidth)
	{
		Canvas canvas = new Canvas(bitmap);
		Paint p = new Paint();
		p.setAntiAlias(true);
		
		p.setColor(getBoatColor());
		p.setAlpha(ALPHA);
		canvas.drawRect(new RectF(0, 0, LABEL_WIDTH_LEFT_PX, LABEL_HEIGHT_PX), p);	// left: boat color as background
		
		p.setColor(0xFFFFFFFF);
		// setColor also resets alpha, so the white part is opaque.
		canvas.drawRect(new RectF(LABEL_WIDTH_LEFT_PX, 0, LABEL_WIDTH_LEFT_PX + labelWidth, LABEL_HEIGHT_PX), p); // rest: white
	}
	
	/**
	 * Same layout at double height; labelWidth already includes the extra 24 dp.
	 */
	private void createSelectedLabel(Bitmap bitmap, int labelWidth)
	{
		Canvas canvas = new Canvas(bitmap);
		Paint p = new Paint();
		p.setAntiAlias(true);
		
		p.setColor(getBoatColor());
		p.setAlpha(ALPHA);
		canvas.drawRect(new RectF(0, 0, LABEL_WIDTH_LEFT_PX, 2*LABEL_HEIGHT_PX), p);	// left: boat color as background
		
		p.setColor(0xFFFFFFFF);
		canvas.drawRect(new RectF(LABEL_WIDTH_LEFT_PX, 0, LABEL_WIDTH_LEFT_PX + labelWidth, 2*LABEL_HEIGHT_PX), p); // rest: white
	}
	
	@Override
	public void drawOnCanvas(Canvas mapCanvas, long time, boolean invalidateData, boolean courseLayingMode, TracProjection projection, CameraPosition mapCameraPosition, int layer, float alphaFactor, boolean showLabel)
	{
		// The competitor must implement IMovingCompetitor; time is converted with
		// getClockTimeFromTimeVal before lookup.
		IPosition pos = ((IMovingCompetitor)getCompetitor()).getCurrentGPS(getClockTimeFromTimeVal(time));
		// With no GPS position at this time, nothing is drawn in any layer.
		if (pos == null)
			return;
		
		switch (layer)
		{
		case CompetitorMarker.LAYER_TRAIL: // Trail
		{
        	// Trails are drawn only outside course laying mode; a selected trail uses alphaFactor
        	// * 255, an unselected one alphaFactor * 50, so at alphaFactor 1 it is 255 versus 50.
        	if (!courseLayingMode && getTrail().isVisible() && this.isSelected())
    		{
    			List<GPSPos> trailPoints = getTrail().getPoints(pos);
    			float[] positions = getTrail().calculateScreenPositions(trailPoints, projection);
    			fgSelPaint.setAlpha((int)(alphaFactor*255));
    			// drawLines reads the array as groups of four floats, one segment each.
    			mapCanvas.drawLines(positions, fgSelPaint);
    		}
        	else if (!courseLayingMode && getTrail().isVisible() && !this.isSelected())
        	{
        		List<GPSPos> trailPoints = getTrail().getPoints(pos);
    			float[] positions = getTrail().calculateScreenPositions(trailPoints, projection);
    			fgSelPaint.setAlpha((int)(alphaFactor*50));
    			mapCanvas.drawLines(positions, fgSelPaint);
        	}
			break;
		}
		case CompetitorMarker.LAYER_LABEL: // Label
		{
			// A label needs showLabel, no course laying, and follow mode or visibility.
			if (showLabel && !courseLayingMode && (isFollowMode() || isVisible()))
			{
				// Only a fully opaque, selected boat with a result item gets a label.
				if (alphaFactor == 1 && this.isSelected() && getResultItem() != null)
				{
					// Recomputed here to get the hull bounds and screenPosition for this layer.
					matrix = getCanvasMatrix(pos, projection, mapCameraPosition);
					orgOuterPath.transform(matrix, tempOuterPath);
					boatOuterBounds.right = 0;
					tempOuterPath.computeBounds(boatOuterBounds, true);
		        	// Starts right of the hull's right edge plus a quarter of the scaled height.
		        	// Example: right edge 300 and boatRadius 20 give x 310.
		        	int labelPositionX = Math.round(boatOuterBounds.right) + boatRadius/2;
		        	// Centres the single-row label vertically on the boat.
		        	int labelPositionY = screenPosition.y - labelBitmapDeselected.getHeight()/2;
		        	 
		        	Paint p = new Paint();
		        	p.setAlpha(0xFF);
		        	// Background is dimmed to 112 when lagging or when status is neither RACING
		        	// nor FINISH_CONFIRMED.
		        	if (this.isLagging() || (getResultItem().getRaceStatus() != RaceCompetitorStatusType.RACING && getResultItem().getRaceStatus() != RaceCompetitorStatusType.FINISH_CONFIRMED))
		        		p.setAlpha(112);
		        	
		        	if (isFollowMode())
		        	{
		        		// Follow mode centres the double-height bitmap instead.
		        		labelPositionY = screenPosition.y - labelBitmapSelected.getHeight()/2;
		        		mapCanvas.drawBitmap(labelBitmapSelected, labelPositionX, labelPositionY, p);
		        	}
		        	
		        	else
		        		mapCanvas.drawBitmap(labelBitmapDeselected, labelPositionX, labelPositionY, p);
		        	
		        	// Position number contrasts with the boat-coloured block.
		        	labelPaint.setColor(isDark ? 0xFFFFFFFF : 0xFF000000);
		        	labelPaint.setAlpha(0xFF);
		        	// The text is dimmed by race status only, not by lagging.
		        	if (getResultItem().getRaceStatus() != RaceCompetitorStatusType.RACING && getResultItem().getRaceStatus() != RaceCompetitorStatusType.FINISH_CONFIRMED)
		        		labelPaint.setAlpha(112);
		        	
		        	// Baseline is the row middle plus a third of the text size; in follow mode the
		        	// middle of the double-height block.
		        	int textYPosition = labelPositionY + LABEL_HEIGHT_PX/2 + LABEL_TEXT_SIZE_PX/3;
		        	if (isFollowMode())
		        		textYPosition = labelPositionY + LABEL_HEIGHT_PX + LABEL_TEXT_SIZE_PX/3;
		        	
		        	// Centres the race position in the left block: block centre minus half the
		        	// measured text width.
		        	mapCanvas.drawText(ApiHelper.resultItemPosition.getValue(getResultItem()).toString(), labelPositionX + LABEL_WIDTH_LEFT_PX/2 - Math.round(labelPaint.measureText(ApiHelper.resultItemPosition.getValue(getResultItem()).toString()))/2 , 
		        			textYPosition,
		        			labelPaint);
		 
		        	// The name and speed are always black on the white part, whatever the boat
		        	// colour, with the dimming alpha set above.
		        	labelPaint.setColor(labelPaint.getAlpha() << 24);

		        	// Name goes on the first row, right of the left block and padding.
		        	mapCanvas.drawText(name, labelPositionX+LABEL_PADDING_RIGHT_PX+LABEL_WIDTH_LEFT_PX, labelPositionY+LABEL_HEIGHT_PX/2+LABEL_TEXT_SIZE_PX/3 , labelPaint);
		        	
		        	// The factor converts km/h to knots, so 10 prints as 5.40 kt on the second
		        	// row; String.format uses the default locale's decimal separator.
		        	if (isFollowMode())
		        		mapCanvas.drawText(String.format("%.2f kt", getResultItem().getCurrentPosition().getSpeed() * 0.539957), labelPositionX+LABEL_PADDING_RIGHT_PX+LABEL_WIDTH_LEFT_PX, labelPositionY+LABEL_HEIGHT_PX+LABEL_TEXT_SIZE_PX, labelPaint);
				}
			}

			break;
		}
		case CompetitorMarker.LAYER_POSITION: // Boat and animations
		{
			// needs to be drawn on the top (thus directly with canvas)
			matrix = getCanvasMatrix(pos, projection, mapCameraPosition);
			// Follow-mode halo: a fill at alphaFactor * 50 and a ring at alphaFactor * 150, with
			// radius equal to the full scaled hull height.
			if (!courseLayingMode && isFollowMode())
			{
				// Draw Circle
				circlePaint.setColor(getBoatColor());
				circlePaint.setStyle(Paint.Style.FILL);
				circlePaint.setAlpha((int) (alphaFactor * 50));
				mapCanvas.drawCircle(screenPosition.x, screenPosition.y, baseHeightPX
					* scaleFactor, circlePaint);

				// circlePaint is shared, so style is set again on each draw.
				circlePaint.setStyle(Paint.Style.STROKE);
				circlePaint.setStrokeWidth(2);
				circlePaint.setAlpha((int) (alphaFactor * 150));
				circlePaint.setAntiAlias(true);
				mapCanvas.drawCircle(screenPosition.x, screenPosition.y, baseHeightPX
					* scaleFactor, circlePaint);
			}

			// Draw boat icon
			orgOuterPath.transform(matrix, tempOuterPath);
			orgInnerPath.transform(matrix, tempInnerPath);

			// This check runs first, so every boat in course laying mode, and lagging or non-racing
			// boats always, are drawn disabled even when selected or followed.
			if (courseLayingMode || isLagging() || getResultItem() == null || (getResultItem().getRaceStatus() != RaceCompetitorStatusType.RACING && getResultItem().getRaceStatus() != RaceCompetitorStatusType.FINISH_CONFIRMED))
			{
				// Disabled boat
				innerPaintDisabled.setAlpha((int) (alphaFactor * 112));
				innerPaint.setAlpha((int) (alphaFactor * 90));
				mapCanvas.drawPath(tempOuterPath, innerPaint);
				mapCanvas.drawPath(tempInnerPath, innerPaintDisabled);
				
				break;
			}
			
			// Boat color depending if selected or not, and finish or not
			if (isFollowMode() || isSelected())
			{
				// Alpha is reset here because the disabled and unselected branches change the
				// shared paints.
				outerFillPaint.setAlpha((int) (alphaFactor * (isDark ? blackAlpha : whiteAlpha)));
				innerPaint.setAlpha((int) (alphaFactor * 255));
				mapCanvas.drawPath(tempOuterPath, innerPaint);
				mapCanvas.drawPath(tempInnerPath, outerFillPaint);
				break;
			}

			if (isSelected())
			{
				// Selected, darker background
				outerFillPaint.setAlpha((int) (alphaFactor * (!isDark ? blackAlpha : whiteAlpha)));
				innerPaint.setAlpha((int) (alphaFactor * 90));
				mapCanvas.drawPath(tempOuterPath, innerPaint);
				mapCanvas.drawPath(tempInnerPath, outerFillPaint);
				break;
			}

			// Unselected racing boats: hull at alphaFactor * 50 with the contrast fill inside.
			outerFillPaint.setAlpha((int) (alphaFactor * (isDark ? blackAlpha : whiteAlpha)));
			innerPaint.setAlpha((int) (alphaFactor * 50));
			mapCanvas.drawPath(tempOuterPath, innerPaint);
			mapCanvas.drawPath(tempInnerPath, outerFillPaint);
			
			break;
		}// End case
		
		default:
			// Unknown layers are only logged at debug level and nothing is drawn.
			Log.d(CLASS_NAME, String.format("Invalid layer: %1$d", layer));
			break;
		}
	}
	
	/**
	 * Read at call time, so a boat switches to light gray as soon as it lags.
	 */
	private int getBoatColor()
	{
		if (this.isLagging())
			return Color.LTGRAY;
		else
			return boatColor;
	}
	
	
	/**
	 * Fields are nulled, so drawOnCanvas must not run after this; a second call skips recycling
	 * because both bitmaps are already null.
	 */
	@Override
	public void dispose()
	{
		this.innerPaintDisabled = null;
		this.circlePaint = null;
		this.innerPaint = null;
		this.outerFillPaint = null;
		this.fgSelPaint = null;
		this.labelPaint = null;
		this.orgOuterPath = null;
		this.orgInnerPath = null;
		this.tempOuterPath = null;
		this.tempInnerPath = null;
		this.matrix = null;
		this.boatOuterBounds = null;

		if (labelBitmapDeselected != null)
			labelBitmapDeselected.recycle();
		if (labelBitmapSelected != null)
			labelBitmapSelected.recycle();
		labelBitmapDeselected = null;
		labelBitmapSelected = null;
		
		super.dispose();
	}
}

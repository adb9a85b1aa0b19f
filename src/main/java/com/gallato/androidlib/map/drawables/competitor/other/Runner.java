/*
 * Draws one running competitor on the map canvas in three layers chosen by the layer argument: the
 * trail, a label box and a coloured position dot. The constructor derives the colour, the timeouts
 * and whether rank is shown. init then computes pixel sizes, paints and both label background
 * bitmaps once. On each frame drawOnCanvas finds the position for the clock time. getCanvasMatrix
 * stores screenPosition, which the label and position layers read. dispose recycles the bitmaps
 * and drops the paints.
 */
package com.gallato.androidlib.map.drawables.competitor.other;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import com.google.android.gms.maps.model.CameraPosition;
import com.gallato.androidlib.App;
import com.gallato.androidlib.api.ApiHelper;
import com.gallato.androidlib.base.Convert;
import com.gallato.androidlib.map.DrawHelper;
import com.gallato.androidlib.map.TracProjection;
import com.gallato.androidlib.map.drawables.competitor.CompetitorMarker;
import com.gallato.androidlib.map.drawables.competitor.CompetitorMarkerManager;
import com.gallato.calculation.lib.api.data.IGPSDataSet;
import com.gallato.calculation.lib.api.data.IMovingCompetitor;
import com.gallato.calculation.lib.impl.data.gps.GPSPos;
import com.gallato.model.lib.api.data.IPosition;
import com.gallato.model.lib.api.event.ICompetitor;
import com.gallato.util.lib.api.image.IColor;

import java.util.List;

public class Runner extends CompetitorMarker {

	
	/**
	 * Alpha of the competitor colour; the label's left block is also painted with it.
	 */
	private final static int ALPHA = 192;
	private static final int POSITION_RADIUS_DP = 6;
	private static final int POSITION_SELECTED_RADIUS_DP = 16;
	private static final int POSITION_STROKE_WIDTH_DP = 2;
	private static final int TRAIL_WIDTH_DP = 4;

	private static final int LABEL_HEIGHT_DP = 20;
	private static final int LABEL_TEXT_SIZE_DP = 12;
	private static final int LABEL_SEPARATION_DP = 16;
	
	private static final int LABEL_WIDTH_LEFT_DP = 32;

	private static final int LABEL_PADDING_RIGHT_DP = 8;

	private Paint positionFillPaint = new Paint();
	private Paint positionStrokePaint = new Paint();
	private Paint trailPaint;
	
	/**
	 * Pixel radii filled by init from the dp constants; the stroke radii are reduced by half the 2
	 * dp stroke width.
	 */
	private float positionRadiusPX;
	private float positionStrokeRadiusPX;
	private float positionSelectedRadiusPX;
	private float positionSelectedStrokeRadiusPX;
	
    /**
     * A fixed 32x32 square that is rotated and moved to the position each frame; only its bounds
     * are used, to place the label beside it.
     */
    private Path path = new Path();
    private Path transformedPath = new Path();
    private Matrix matrix = new Matrix();
    private RectF outerBounds = new RectF();

    private final String name;
    private int labelHeightPX;
	private int labelWidthLeftPX;
	private int labelPaddingRightPX;
	private int labelTextSizePX;
	private int labelSeparationPX;

	/**
	 * Built once in init; the selected bitmap is twice as tall so follow mode can add a speed row.
	 */
	private Bitmap labelBitmapDeselected;

	private Bitmap labelBitmapSelected;

	private int color;

	private boolean isDark;

	private Paint labelPaint;

	private boolean drawRank = true;

	public Runner(CompetitorMarkerManager competitorMarkerManager, ICompetitor competitor, IGPSDataSet gpsDataSet, int timeout, int deadout, int trailTimeout) {
		super(competitorMarkerManager, competitor, gpsDataSet);
		this.name = competitor.getShortName();
		IColor icolor = competitor.getColor();
		// Without a competitor colour the marker uses black at the same alpha.
		if(icolor != null) {
			color = Color.argb(ALPHA, icolor.getRed(), icolor.getGreen(), icolor.getBlue());
		}
		else {
			color = Color.argb(ALPHA, 0, 0, 0);
		}
		// Decides whether the rank text on the coloured block is white or black.
		isDark = ApiHelper.isColorDark(color);
		setTimeoutMs(timeout);
		setDeadoutMs(deadout);
		// Trail.setTimeout clamps this to at least zero.
		getTrail().setTimeout(trailTimeout);
		labelTextSizePX = Convert.dpToPx(LABEL_TEXT_SIZE_DP);
		
		// Rank is hidden when ExcludeRankInfo is "1", or otherwise when StartTimeType is
		// "Individual".
		if(App.getEventData().getParameters().getParameter("ExcludeRankInfo")!=null && App.getEventData().getParameters().getParameter("ExcludeRankInfo").equals("1")) {
			drawRank = false;
		}
		else {
			if(App.getEventData().getParameters().getParameter("StartTimeType")!=null && App.getEventData().getParameters().getParameter("StartTimeType").equals("Individual")) {
				drawRank = false;
			}
		}
		
		// init reads name and labelTextSizePX, so it must run after they are set.
		init();
	}
	

	private void init() {
		positionRadiusPX = Convert.dpToPx(POSITION_RADIUS_DP);
		positionSelectedRadiusPX = Convert.dpToPx(POSITION_SELECTED_RADIUS_DP);
		float strokeWidthPX = Convert.dpToPx(POSITION_STROKE_WIDTH_DP);
		// Example: if dpToPx gives 12 for the radius and 4 for the stroke width, the stroke radius
		// is 10.
		positionStrokeRadiusPX = positionRadiusPX - strokeWidthPX/2;
		positionSelectedStrokeRadiusPX = positionSelectedRadiusPX - strokeWidthPX/2;
		labelSeparationPX = Convert.dpToPx(LABEL_SEPARATION_DP);
		
		path = new Path();
    	path.addRect(0, 0, 32, 32, Path.Direction.CW);
    	path.close();
    	
		positionFillPaint.setAntiAlias(true); 
		// These paints read getColor() only here, so fill and trail keep the colour chosen at
		// construction; in follow mode the stroke colour is read again on each frame.
		positionFillPaint.setColor(getColor());
		positionFillPaint.setStyle(Paint.Style.FILL);

		
		positionStrokePaint.setAntiAlias(true); 
		positionStrokePaint.setColor(getColor());
		positionStrokePaint.setStyle(Paint.Style.STROKE);
		positionStrokePaint.setStrokeWidth(Convert.dpToPx(1));
		
		labelWidthLeftPX = Convert.dpToPx(LABEL_WIDTH_LEFT_DP);
		labelPaddingRightPX = Convert.dpToPx(LABEL_PADDING_RIGHT_DP);
		labelHeightPX = Convert.dpToPx(LABEL_HEIGHT_DP);

		labelPaint = new Paint();
		labelPaint.setAntiAlias(true);
		labelPaint.setTextSize(labelTextSizePX);
        // The measured name plus padding on both sides; the label is the left block plus this
        // width.
        int textWidth = Math.round(labelPaint.measureText(name))+labelPaddingRightPX * 2;
        
    	labelBitmapDeselected = Bitmap.createBitmap(labelWidthLeftPX+textWidth, labelHeightPX,  Bitmap.Config.ARGB_8888);
    	createDeselectedLabel(labelBitmapDeselected, textWidth);
    	
    	// The followed label gets 24 dp more text room.
    	textWidth = textWidth+Convert.dpToPx(24);
    	
    	labelBitmapSelected = Bitmap.createBitmap(labelWidthLeftPX+textWidth, labelHeightPX*2,  Bitmap.Config.ARGB_8888);
    	createSelectedLabel(labelBitmapSelected, textWidth);
    	
    	
		trailPaint = new Paint();
		trailPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
		trailPaint.setAntiAlias(true); 
		trailPaint.setColor(getColor());
		trailPaint.setStrokeWidth(Convert.dpToPx(TRAIL_WIDTH_DP));
		trailPaint.setStrokeCap(Paint.Cap.ROUND);
		trailPaint.setStyle(Paint.Style.STROKE);
	}

	/**
	 * Rotating by course minus camera bearing keeps the heading right when the map is turned, then
	 * the matrix is moved to the projected point, which is also kept in screenPosition.
	 */
	private Matrix getCanvasMatrix(IPosition currentGPS, TracProjection projection, CameraPosition cameraPosition) {
		matrix.reset();
		matrix.postRotate((float)(currentGPS.getDirection() - cameraPosition.bearing));
		screenPosition = DrawHelper.getScreenLocation(projection, currentGPS.getLatitude(), currentGPS.getLongitude());
		matrix.postTranslate(screenPosition.x, screenPosition.y);
		return matrix;
	}


	private void createDeselectedLabel(Bitmap labelBitmap, int textWidth) {
    	Canvas canvas = new Canvas(labelBitmap);
    	// (0,0) is top-left
    	Paint paint = new Paint();
		paint.setAntiAlias(true); 
		paint.setColor(getColor());
		paint.setAlpha(ALPHA);
		// Coloured left block for the rank, white area to its right for the name.
		canvas.drawRect(new RectF(0, 0, labelWidthLeftPX, labelHeightPX), paint);
		paint.setColor(Color.WHITE);
		canvas.drawRect(new RectF(labelWidthLeftPX, 0, labelWidthLeftPX+textWidth, labelHeightPX), paint);
	}
	
	private void createSelectedLabel(Bitmap labelBitmap, int textWidth) {
    	Canvas canvas = new Canvas(labelBitmap);
    	// (0,0) is top-left
    	Paint paint = new Paint();
		paint.setAntiAlias(true); 
		paint.setColor(getColor());
		paint.setAlpha(ALPHA);
		canvas.drawRect(new RectF(0, 0, labelWidthLeftPX, labelHeightPX*2), paint);
		paint.setColor(Color.WHITE);
		canvas.drawRect(new RectF(labelWidthLeftPX, 0, labelWidthLeftPX+textWidth, labelHeightPX*2), paint);
	}
	
	
	@Override
	public void drawOnCanvas(Canvas canvas, long timeMs, boolean invalidateData, boolean courseLayingMode, TracProjection projection, CameraPosition cameraPosition, int layer, float alpha, boolean showLabels) {
		// layer selects the layer to draw: 1 is the trail, 2 the label, 3 the position dot.
		long clockTimeMs = getClockTimeFromTimeVal(timeMs);
		IPosition currentGPS = ((IMovingCompetitor)getCompetitor()).getCurrentGPS(clockTimeMs);
		if(currentGPS==null) {
			return;
		}
		
		switch(layer) {
			case CompetitorMarker.LAYER_TRAIL:
				if(courseLayingMode || !getTrail().isVisible()) {
					return;
				}
				List<GPSPos> points = getTrail().getPoints(currentGPS);
				float[] positions = getTrail().calculateScreenPositions(points, projection);
				// alpha runs 0..1; for example 0.5 gives 127.
				int colorAlpha = (int)(255 * alpha);
				trailPaint.setAlpha(colorAlpha);
				canvas.drawLines(positions, trailPaint);
				break;
			case CompetitorMarker.LAYER_LABEL:
				if(showLabels && !courseLayingMode && (isFollowMode() || isVisible())) {
					// labels are only drawn at full opacity
					if(alpha!=1){
						return;
					}
					
					matrix = getCanvasMatrix(currentGPS, projection, cameraPosition);
					path.transform(matrix, transformedPath);
					outerBounds.right = 0; // reset
					transformedPath.computeBounds(outerBounds, true);
					
					// The label starts just right of the rotated square's bounds and is centred
					// vertically on the position.
					int labelLeft = Math.round(outerBounds.right) + labelSeparationPX;
					int labelTop = screenPosition.y - labelBitmapDeselected.getHeight() / 2;


					if(isFollowMode()) {
						// The double-height bitmap is recentred using its own height.
						labelTop = screenPosition.y - labelBitmapSelected.getHeight() / 2;
						canvas.drawBitmap(labelBitmapSelected, labelLeft, labelTop, null);
					}
					else {
						canvas.drawBitmap(labelBitmapDeselected, labelLeft, labelTop, null);
					}
					
					int textColor = isDark ? Color.WHITE : Color.BLACK;
					labelPaint.setAlpha((int)(255 * alpha));
					
					// draw rank
					if(drawRank) {
						labelPaint.setColor(textColor);
					
						// draw rank centered
						if(getResultItem()!=null) {
							// The baseline sits at the block's middle, half a row normally and a
							// full row in the two-row label, plus a third of the text size; the
							// text is centred horizontally by subtracting half its measured width.
							int ycorrection = labelHeightPX/2;
							if(isFollowMode()) {
								ycorrection = labelHeightPX;
							}
							
							canvas.drawText(ApiHelper.resultItemPosition.getValue(getResultItem()).toString(), labelLeft+labelWidthLeftPX/2-Math.round(labelPaint.measureText(ApiHelper.resultItemPosition.getValue(getResultItem()).toString()))/2, labelTop+ycorrection+labelTextSizePX/3, labelPaint);
						}
					}
					
					// draw short name right
					textColor = Color.BLACK;
					labelPaint.setColor(textColor);					
					// Left-padded past the coloured block; the baseline is half a row plus half
					// the text size below the top.
					canvas.drawText(name, labelLeft+labelPaddingRightPX+labelWidthLeftPX, labelTop+labelHeightPX/2+labelTextSizePX/2, labelPaint);
					
					// The second row appears only when followed and a result item exists, shown
					// with two decimals.
					if(isFollowMode() && getResultItem()!=null) {
						// draw speed
						canvas.drawText(String.format("%.2f km/h", getResultItem().getCurrentPosition().getSpeed()), labelLeft+labelPaddingRightPX+labelWidthLeftPX, labelTop+labelHeightPX+labelTextSizePX, labelPaint);
					}
	
				}
				break;
			case CompetitorMarker.LAYER_POSITION:
				// Called here only to update screenPosition.
				matrix = getCanvasMatrix(currentGPS, projection, cameraPosition);

				if(!courseLayingMode && isFollowMode()) {
					// A followed competitor gets a faint halo (alpha 50 at full opacity) and a
					// ring at the larger radius beneath the normal dot.
					positionFillPaint.setAlpha((int)(50 * alpha));
					canvas.drawCircle(screenPosition.x, screenPosition.y, positionSelectedRadiusPX, positionFillPaint);
					positionStrokePaint.setColor(getColor());
					positionStrokePaint.setAlpha((int)(255 * alpha));
					canvas.drawCircle(screenPosition.x, screenPosition.y, positionSelectedStrokeRadiusPX, positionStrokePaint);
					positionStrokePaint.setColor(getColor());
				}

				// The fill alpha must be reset after the halo, or the dot would take the halo's
				// faint alpha.
				int targetAlpha = (int)(255 * alpha);
				positionFillPaint.setAlpha(targetAlpha);
				canvas.drawCircle(screenPosition.x, screenPosition.y, positionRadiusPX, positionFillPaint);
				canvas.drawCircle(screenPosition.x, screenPosition.y, positionStrokeRadiusPX, positionStrokePaint);
				break;
		}
	}
	
	private int getColor() {
		int color = this.color;
		if(isLagging()) {
			// While lagging, opaque light grey replaces the competitor colour.
			color = Color.LTGRAY;
		}
		return color;
	}


	@Override
	public void dispose() {
		// After this the paints, path and matrix are null, so the marker must not be drawn again.
		this.positionFillPaint = null;
		this.positionStrokePaint = null;
		this.trailPaint = null;
		this.path = null;
		this.transformedPath = null;
		this.matrix = null;
		this.outerBounds = null;
		this.labelPaint = null;
		if(labelBitmapDeselected!=null) {
			labelBitmapDeselected.recycle();
		}
		if(labelBitmapSelected!=null) {
			labelBitmapSelected.recycle();
		}
		this.labelBitmapDeselected = null;
		this.labelBitmapSelected = null;
		super.dispose();
	}

}

package com.gallato.androidlib.map.drawables;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.Log;

import com.google.android.gms.maps.model.CameraPosition;
import com.gallato.androidlib.R;
import com.gallato.androidlib.api.ApiHelper;
import com.gallato.androidlib.base.Convert;
import com.gallato.androidlib.map.DrawHelper;
import com.gallato.androidlib.map.TracProjection;
import com.gallato.calculation.lib.api.data.IMovingControl;
import com.gallato.calculation.lib.api.data.route.IMovingRoute;
import com.gallato.calculation.lib.api.data.route.IMovingRouteChangeListener;
import com.gallato.model.lib.api.data.IPosition;
import com.gallato.model.lib.api.route.IControl;

/**
 * Draws a gate: the dashed line between its two control points and its course layout label
 * 
 */
public class Gate extends DrawableComponent implements IMovingRouteChangeListener {
	
	////////////
	/// FIELDS
	
	private static final String CLASS_NAME = Gate.class.getSimpleName();
	
	private final Paint paint = DrawableComponent.createPaint();
	private final Path path = new Path();
	private final int lineColor;
	private IControl doubleMovingMark;
	
	private Buoy controlPoint1;
	private Buoy controlPoint2;
	
	private boolean isVisible;
	
	// Gate label components
	private final Paint paintGateLabelTextRed = DrawableComponent.createPaint();
	private final Paint paintGateLabelTextBlue = DrawableComponent.createPaint();
	private final Paint paintGateLabelBackground = DrawableComponent.createPaint();
	private final Paint paintGateLabelStroke = DrawableComponent.createPaint();
	private int paddingGateLabelPX;
	private int textSizeGateLabelPX;
	
	
	/**
	 * This is static, so one dash effect is shared by every Gate. Dashes are 5 px on and 10 px
	 * off, with a phase of 1.
	 */
	private static DashPathEffect dashPath = new DashPathEffect(new float[] { 5, 10 }, 1);
	
	
	//////////////////
	/// CONSTRUCTORS
	
	/**
	 * Gate constructor
	 * @param doubleMovingMark
	 * @param controlPoint1
	 * @param controlPoint2
	 * @param isVisible flag specifies whether this gate is consisted in the route and should be drawn on screen
	 */
	public Gate(IControl doubleMovingMark, Buoy controlPoint1, Buoy controlPoint2, boolean isVisible) {
		
		// Both points are required: the line runs between them, and its color and stroke width
		// come from the first one.
		if(controlPoint1 == null || controlPoint2 == null) {
			throw new NullPointerException("One or both control points used to construct the gate object is null");
		}
		
		this.doubleMovingMark = doubleMovingMark;
		this.controlPoint1 = controlPoint1;
		this.controlPoint2 = controlPoint2;
		// The line color comes from the first point only. A color mismatch with the second point
		// is just logged.
		this.lineColor = controlPoint1.getColor();
		this.isVisible = isVisible;
		
		if(controlPoint1.getColor() != controlPoint2.getColor()) {
			Log.w(CLASS_NAME, "The gate's control point's color does not match!");
		}
		
		// Init the object
		init();
	}
	
	private void init() {
		
		// Init gate's line
		paint.setStyle(Paint.Style.STROKE);
		// The stroke width also comes from the first control point.
		paint.setColor(lineColor);
		paint.setStrokeWidth(controlPoint1.getStrokeWidth());
		paint.setAntiAlias(true);
		
		// Init gate label
		final int strokeWidthPX = Convert.dpToPx(2);
		// Sizes are given in dp and converted to pixels, so the label scales with screen density.
		this.paddingGateLabelPX = Convert.dpToPx(7);
		this.textSizeGateLabelPX = Convert.dpToPx(20);
		
		// Text red
		this.paintGateLabelTextRed.setARGB(255, 150, 26, 29);
		this.paintGateLabelTextRed.setTextSize(this.textSizeGateLabelPX);
		
		// text blue
		this.paintGateLabelTextBlue.setARGB(255, 31, 64, 98);
		this.paintGateLabelTextBlue.setTextSize(this.textSizeGateLabelPX);	
		
		// Background
		this.paintGateLabelBackground.setARGB(190, 200, 172, 173);
		this.paintGateLabelBackground.setStyle(Paint.Style.FILL);
		
		// Stroke
		this.paintGateLabelStroke.setARGB(255, 159, 74, 68);
		this.paintGateLabelStroke.setStrokeWidth(strokeWidthPX);
		this.paintGateLabelStroke.setStyle(Paint.Style.STROKE);
	}
	
	/////////////
	/// METHODS

	@Override
	public void drawOnCanvas(Canvas canvas, long calculationTime, boolean invalidateData, boolean courseLayingMode, TracProjection mapProjection, CameraPosition cameraPosition) {
		
		if(!this.isVisible) {
			return;
		}

		// Both marks are asked to draw before the null check. Each one gets its draw call even
		// when the other has no screen position.
		PointF pos1 = this.controlPoint1.drawMarkOfGate(canvas, calculationTime,  mapProjection, courseLayingMode, cameraPosition);
		PointF pos2 = this.controlPoint2.drawMarkOfGate(canvas, calculationTime,  mapProjection, courseLayingMode, cameraPosition);
		
		if(pos1 == null || pos2 == null) {
			return;
		}
		
		// Dashed line between the marks
		paint.setPathEffect(dashPath);
		
		// The path is reused on every frame. Without the reset, each frame's segment would add to
		// the ones before it.
		path.reset();
		path.moveTo(pos1.x, pos1.y);
		path.lineTo(pos2.x, pos2.y);

		canvas.drawPath(path, paint);
		
		// Draw gate label
		if(courseLayingMode && this.isVisible) {
			// The course layout label is drawn only while the drawable is in its active state.
			this.drawGateCourseLayingLabel(canvas, mapProjection);
		}
		
		
		
	}
	
	/**
	 * Releases the references held by the gate, including the shared dash effect
	 */
	@Override
	public void destroy() {
		
		doubleMovingMark = null;
		controlPoint1 = null;
		controlPoint2 = null;
	}
	
    @Override
	public void notifyRouteChange(IMovingRoute newRoute) {
		// Visibility follows whether this gate's control is part of the new route.
		this.isVisible = ApiHelper.isMarkInRoute(doubleMovingMark);
	}
    
	/**
	 * Sets gate's visibility to the specified value
	 * @param visible sets the gate to draw its internal content only if the specified argument is true
	 */
	public void setVisible(boolean visible) {
		this.isVisible = visible;
	}
	
	
	/**
	 * Draws the course layout label of the gate at its course layout position.
	 * The label shows the leg angle in blue and the gate length in red, on a filled and stroked background.
	 */
	private void drawGateCourseLayingLabel(Canvas canvas, TracProjection mapProjection) {
		
		// This cast assumes doubleMovingMark is an IMovingControl; any other IControl throws
		// ClassCastException here.
		IMovingControl mm = ((IMovingControl)this.doubleMovingMark);
		IPosition arrowPosition = mm.getCourseLayoutPosition();
		Point screenLocation = DrawHelper.getScreenLocation(mapProjection, arrowPosition.getLatitude(), arrowPosition.getLongitude());
		
		// Get label text
		String labelTextBlue = DrawableComponent.getResources(false).getString(R.string.course_layout_gate_label_relative_format, mm.getLegAngle());
		String labelTextRed = DrawableComponent.getResources(false).getString(R.string.course_layout_gate_label_distance_format, mm.getGateLength());
		
		// measure text 
		int textWidthBlue = Math.round(paintGateLabelTextBlue.measureText(labelTextBlue));
		// This is the combined width of the blue and red texts, not the red text alone.
		int labelWidth = Math.round(paintGateLabelTextRed.measureText(labelTextRed)) + textWidthBlue;
		
		// The label is centred horizontally on the course layout position. For example, texts 40 +
		// 60 px wide at x = 500 start at x = 450. The box adds the padding on every side and is
		// textSize + 2 × padding tall. The text baseline sits at y + textSize/2, and the red text
		// starts where the blue one ends.
		Point locationText = new Point(screenLocation.x - labelWidth/2, screenLocation.y);
		
		// Draw background
		canvas.drawRect(locationText.x - this.paddingGateLabelPX, 
				locationText.y - this.textSizeGateLabelPX/2 - this.paddingGateLabelPX, 
				locationText.x  + this.paddingGateLabelPX + labelWidth, 
				locationText.y  + this.textSizeGateLabelPX/2+ this.paddingGateLabelPX, 
				this.paintGateLabelBackground);
		
		// Draw stroke
		canvas.drawRect(locationText.x - this.paddingGateLabelPX, 
				locationText.y - this.textSizeGateLabelPX/2 - this.paddingGateLabelPX, 
				locationText.x  + this.paddingGateLabelPX + labelWidth, 
				locationText.y  + this.textSizeGateLabelPX/2+ this.paddingGateLabelPX, 
				this.paintGateLabelStroke);
		
		// Text blue
		canvas.drawText(labelTextBlue, locationText.x, locationText.y + this.textSizeGateLabelPX/2, this.paintGateLabelTextBlue);
		
		// Text red
		canvas.drawText(labelTextRed, locationText.x + textWidthBlue, locationText.y + this.textSizeGateLabelPX/2, this.paintGateLabelTextRed);

	}
	
}

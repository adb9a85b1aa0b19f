/*
 * Draws a control as a small filled dot inside a faint ring at its position for the calculation
 * time, and stores that position and screen point for the Mark getters. Its size comes either from
 * a fixed dp radius or, when a metre radius is given, from a radius recalculated against the
 * camera zoom on every draw. Nothing is drawn or stored until setVisible(true) has been called.
 */
package com.gallato.androidlib.map.drawables;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import com.google.android.gms.maps.model.CameraPosition;
import com.gallato.androidlib.base.Convert;
import com.gallato.androidlib.map.DrawHelper;
import com.gallato.androidlib.map.TracProjection;
import com.gallato.calculation.lib.api.data.IMovingControl;
import com.gallato.model.lib.api.data.IPosition;

import java.security.InvalidParameterException;

public class OrienteeringMark extends Mark {
	
	private static final int RADIUS = 16;
	private static final int STROKE_WIDTH = 1;
	
	private boolean visible = false;
	private Paint paint = new Paint();
	private IMovingControl movingControl;
	private IPosition currentPosition;
	private PointF currentScreenLocation;
	
	private float radiusPX;
	private float strokeRadiusPX;
	/**
	 * ControlPointMarkerRadius is in metres (as for buoys); 0 when it was not given.
	 */
	private final float radiusM;
	
	
	public OrienteeringMark(IMovingControl movingControl, float radius) {
		
		if(movingControl == null) {
    		throw new InvalidParameterException("movingControl");
    	}
    	this.movingControl = movingControl;
    	// A radius of zero, below zero or NaN is stored as 0, which turns off the per-draw zoom
    	// scaling.
    	this.radiusM = radius > 0 ? radius : 0;
    	
		// The negated comparison makes NaN fall back to the 16 dp default as well.
		if(!(radius > 0)) {
			radius = RADIUS;
		}
		this.radiusPX = Convert.dpToPx(radius);
		
		float strokeWidthPX = Convert.dpToPx((float) STROKE_WIDTH);
		// Insetting by half the stroke width keeps the outer ring's stroke inside radiusPX.
		strokeRadiusPX = radiusPX - strokeWidthPX/2;
    	
    	//initialize paint
    	paint.setAntiAlias(true);
    	paint.setStrokeWidth(strokeWidthPX);
	}
	
	@Override
	public IPosition getPosition(){
	    // Null until the first draw while visible; after that, the value from the latest visible
	    // draw.
	    return currentPosition;
	}
	
	@Override
	public PointF getScreenLocation(){
	    return currentScreenLocation;
	}
	
	@Override
	public boolean isVisible(){
	    return visible;
	}
	
	/**
	 * Sets the visibility of the mark dot
	 * 
	 * @param isVisible
	 * 			specifies whether to make the mark visible or invisible
	 */
	public void setVisible(boolean isVisible){
	    this.visible = isVisible;
	}
	
    @Override
	public void drawOnCanvas(Canvas canvas, long calculationTime, boolean invalidateData, boolean courseLayingMode, TracProjection mapProjection, CameraPosition cameraPosition){
	    if(visible){
		    currentPosition = movingControl.getPosition(calculationTime);		    
		    currentScreenLocation = new PointF(DrawHelper.getScreenLocation(mapProjection, currentPosition.getLatitude(), currentPosition.getLongitude()));
		    if (radiusM > 0) {
		        // Replaces the constructor's dp radius with the metre radius converted at the
		        // current zoom, so the ring keeps its size on the ground as the map zooms.
		        radiusPX = Convert.dpToPx(DrawHelper.calculateMtoDP(cameraPosition.zoom, radiusM));
		        strokeRadiusPX = radiusPX - paint.getStrokeWidth() / 2;
		    }
		    
		    final int alpha = 255;
			paint.setStyle(Paint.Style.FILL);
		    // setColor also replaces the alpha with the colour's own, so setAlpha has to come
		    // after it.
		    paint.setColor(Color.RED);
		    paint.setAlpha(alpha);
		    // The dot and its white outline use a quarter of the radius; the faint alpha-50 ring
		    // drawn last uses the full stroke radius.
		    canvas.drawCircle(currentScreenLocation.x, currentScreenLocation.y, radiusPX / 4, paint);
		    
		    paint.setStyle(Paint.Style.STROKE);
		    paint.setColor(Color.WHITE);
		    paint.setAlpha(alpha);
		    canvas.drawCircle(currentScreenLocation.x, currentScreenLocation.y, strokeRadiusPX / 4, paint);
		    
		    paint.setStyle(Paint.Style.STROKE);
		    paint.setColor(Color.WHITE);
		    paint.setAlpha(50);
		    canvas.drawCircle(currentScreenLocation.x, currentScreenLocation.y, strokeRadiusPX, paint);
	    }
	}
    
	@Override
	public void destroy() {
		movingControl = null;
		currentPosition = null;
	}
}

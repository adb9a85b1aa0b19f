package com.gallato.androidlib.map.drawables;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.android.gms.maps.model.CameraPosition;
import com.gallato.androidlib.App;
import com.gallato.androidlib.map.TracProjection;

/**
 * Base type for everything drawn on the map overlay. Each frame a subclass draws itself for the
 * given calculation time, and destroy drops the references it holds.
 */
public abstract class DrawableComponent {

	///////////
	/// FIELDS

	public static final int DISABLED_COLOR = Color.argb(150, 55, 55, 55);

	///////////////
	/// METHODS

	/**
	 * Draws the Drawable object (one single unit of information) on the specified canvas
	 * 
	 * @param canvas	Canvas to draw the drawable on
	 * @param calculationTime Time for calculating the actual Drawable (position of Competitor, blue stripe, line of bouy,...)
	 * @param invalidateData Whether the redraw was requested with invalidated data (MapSurfaceView.refresh)
	 * @param courseLayingMode Whether the map is in course laying mode
	 * @param mapProjection Map projection of the Map view from the current API
	 * @param cameraPosition Actual position of the map view
	 */
	public abstract void drawOnCanvas(Canvas canvas, long calculationTime, boolean invalidateData, boolean courseLayingMode, TracProjection mapProjection, CameraPosition cameraPosition);
	
	/**
	 * Releases the references held by this drawable
	 */
	public abstract void destroy();
	
	
	
	///////////////
	/// CONSTRUCTORS
	
	protected DrawableComponent() {
		
	}
	
	/**
	 * With isResourceRequired true this either returns App.RESOURCES or throws. With false it can
	 * return null, so the caller must cope with that.
	 */
	static Resources getResources(boolean isResourceRequired) {
		
		// If resources are required but none are registered an exception is thrown
		if(isResourceRequired && App.RESOURCES == null) {
			throw new NullPointerException("There are no application resources registered for " + DrawableComponent.class.getSimpleName());
		}
		
		return App.RESOURCES;
	}
	
	/**
	 * Every drawable builds its paints through here, so all of them start with anti-aliasing on.
	 */
	public static Paint createPaint(){
		Paint p = new Paint();
		p.setAntiAlias(true);
		return p;
	}

}

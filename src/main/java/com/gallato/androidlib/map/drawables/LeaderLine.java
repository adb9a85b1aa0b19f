package com.gallato.androidlib.map.drawables;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import com.google.android.gms.maps.model.CameraPosition;
import com.gallato.androidlib.map.DrawHelper;
import com.gallato.androidlib.map.TracProjection;
import com.gallato.calculation.lib.api.leaderline.ILeaderLine;
import com.gallato.map.lib.api.IMapProj;

import java.util.Arrays;

/**
 * Draws leader line (line between gate points)
 *
 */
public class LeaderLine extends DrawableComponent {
	
	private static final String CLASS_NAME = LeaderLine.class.getSimpleName();
	
	private static final float STROKE_WIDTH = 3;
	/**
	 * As an ARGB int, -1 is 0xFFFFFFFF, which is opaque white.
	 */
	private static final int leaderlineColor = -1; // white
	private static final float[] dashIntervals = { 5f, 10f };
	private static final DashPathEffect dashPath = new DashPathEffect(dashIntervals, 1);
	
	private ILeaderLine leaderLine = null;
	private IMapProj apiMapProjection = null;
	
	private final Paint paintLine = DrawableComponent.createPaint();
	private final Paint paintLayLine;
	
	public LeaderLine(ILeaderLine leaderLine, IMapProj mapProjection) {
		super();
		
		if(leaderLine == null) {
			throw new NullPointerException("leaderLine argument is null");
		}
		this.leaderLine = leaderLine;
		
		if(mapProjection == null) {
			throw new NullPointerException("mapProjection argument is null");
		}
		this.apiMapProjection = mapProjection;
		
		paintLine.setColor(leaderlineColor);
		paintLine.setStrokeWidth(STROKE_WIDTH);
		paintLine.setStyle(Paint.Style.STROKE);
		
		// This is a copy of paintLine, so the lay lines share its color, width and style while
		// only they get the dash effect.
		paintLayLine = new Paint(paintLine);
		paintLayLine.setPathEffect(dashPath);
	}
	
	/**
	 * Recalculates the leader line for the given time, then draws lay lines, then arcs, then the
	 * solid line last so it lies on top.
	 */
	@Override
	public void drawOnCanvas(Canvas canvas, long calculationTime, boolean invalidateData, boolean courseLayingMode, TracProjection mapProjection, CameraPosition cameraPosition) {
		
		boolean isLineCalculated = false;
		
		// A failed calculation is logged and the frame is skipped for this drawable.
		try {
			isLineCalculated = this.leaderLine.calculate(this.apiMapProjection, calculationTime);
			
		} catch (Exception e) {
			Log.w(CLASS_NAME, "Exception occured while calculating the leaderline.", e);
			return;
		}
		
		if(!isLineCalculated) {
			return;
		}
		
		PointF center = DrawHelper.getCoordinateScreenPosition(this.leaderLine.getNextControlCenterPosition(), mapProjection);
		PointF point1 = DrawHelper.getCoordinateScreenPosition(this.leaderLine.getPoint1(), mapProjection);
		PointF point2 = DrawHelper.getCoordinateScreenPosition(this.leaderLine.getPoint2(), mapProjection);
		
		if(center == null || point1 == null || point2 == null) {
			Log.w(CLASS_NAME, String.format("At least one of the calculated leaderline points is null for time '%s'", calculationTime));
			return;
		}
		
		// Set colors 
		if(courseLayingMode) {
			paintLine.setColor(DISABLED_COLOR);
			paintLayLine.setColor(DISABLED_COLOR);
		} else {
			paintLine.setColor(leaderlineColor);
			paintLayLine.setColor(leaderlineColor);
		}
		
		// Draw lay lines first 
		drawLayline(canvas, center, point1);
		drawLayline(canvas, center, point2);

		
		// Draw arcs
		calculateAndDrawLeaderLineArcs(canvas, center, point1, point2);
		
		
		// Draw line between points
		canvas.drawLine(point1.x, point1.y, point2.x, point2.y, paintLine);
		
	}

	@Override
	public void destroy() {
		leaderLine = null;
		apiMapProjection = null;
	}
	
	/**
	 * Draws the lay line maximum the screen sizes
	 * param start center point of leaderline
	 * param mark middle mark of leaderline
	 */
	private void drawLayline(Canvas canvas, PointF start, PointF mark) {
		
		double deltaY = mark.y - start.y;
		double deltaX = mark.x - start.x;
		
		double dist = DrawHelper.calculateDistance(start, mark);
		
		// A mark on the centre has no direction, and the division below would be by zero.
		if (dist == 0.0) {
			return;
		}
		
		double normalizedDeltaY = deltaY/dist;
		double normalizedDeltaX = deltaX/dist;
		
		// The maximum lay line length has to be a line across the whole screen
		double layLineLength = Math.hypot(DrawHelper.mapViewWidth, DrawHelper.mapViewHeight);
		
		// The unit direction from the centre through the mark is extended past the mark by the
		// screen diagonal, so the line always reaches the screen edge. For example, a 1080×1920
		// view gives a length of about 2203 px.
		float layLineEndX = (float)(mark.x + normalizedDeltaX*layLineLength);
		float layLineEndY = (float)(mark.y + normalizedDeltaY*layLineLength);
		
		canvas.drawLine(start.x, start.y, layLineEndX, layLineEndY, paintLayLine);
	}
	
	/**
	 * The method calculates the angles around the center point needed for the arcs.
	 * It creates angle representation and draws arcs between needed points necessary for adding dashed line between points.
	 * Method results in drawn arcs.
	 * param start center point of leaderline
	 * param line1 arc start point
	 * param line2 arc end point
	 */
	private void calculateAndDrawLeaderLineArcs(Canvas canvas, PointF start, PointF line1, PointF line2) {
		
		// Radius of the arcs is the distance from the center to line1
		float radius = (float) DrawHelper.calculateDistance(start, line1);
		// Arcs with a radius or span no wider than the stroke would not be visible, so they are
		// skipped.
		float distance = (float) DrawHelper.calculateDistance(line1, line2);
		
		if(radius <= STROKE_WIDTH || distance <= STROKE_WIDTH || distance == 0) {
			return;
		}
		
		// Offset of radius length along the direction from line1 to line2
	    float offsetX = (line2.x - line1.x)/distance*radius;
	    // This is a vector of length radius parallel to the line from line1 to line2. Centre ±
	    // offset are the two points where a parallel through the centre meets the circle.
	    float offsetY = (line2.y - line1.y)/distance*radius;
	    
	    // Calculate angles of the points at the offset in both directions from the center
	    float angleCenter1 = calculateAngle(start, new PointF(start.x + offsetX, start.y + offsetY));
	    float angleCenter2 = calculateAngle(start, new PointF(start.x - offsetX, start.y - offsetY));
	    
	    float angleLine1 = calculateAngle(start, line1);
	    float angleLine2 = calculateAngle(start, line2);
	    
	    // Put 4 angles in a list so it can be sorted
	    Angle[] angles = new Angle[] {
	    		new Angle(angleCenter1, true),
	    		new Angle(angleCenter2, true),
	    		new Angle(angleLine1, false),
	    		new Angle(angleLine2, false)
	    };
	    
	    // After sorting, the four angles run ascending in [0, 360). The two offset angles are
	    // flagged isStartAngle.
	    Arrays.sort(angles);
	    
	    // Calculate rectangle in which arcs will be drawn
	    RectF oval = new RectF(start.x - radius, start.y - radius,  start.x + radius, start.y + radius);
	    
	    // Draw arcs on the angles calculated
	    if(angles[0].isStartAngle) {
	    	// Each arc pairs an offset angle with its neighbouring line angle. When that pair
	    	// spans 0°, the wrapping variant is needed.
	    	if(angles[1].isStartAngle) {
	    		drawArcs(canvas, oval, angles, true);
	    	} else {
	    		drawArcs(canvas, oval, angles, false);
	    	}
	    } else {
	    	if(angles[3].isStartAngle) {
	    		drawArcs(canvas, oval, angles, true);
	    	} else {
	    		drawArcs(canvas, oval, angles, false);
	    	}
	    }
	    
	}
	
	private void drawArcs(Canvas canvas, RectF oval, Angle[] angles, boolean shouldConsiderFullAngle) {
		if(shouldConsiderFullAngle) {
			// The arc from the last angle (shifted by -360) to the first crosses 0°. For example,
			// 280 → 10 becomes -80 with a sweep of 90.
			float startAngle = angles[3].angle - 360;
			canvas.drawArc(oval, startAngle, angles[0].angle - startAngle, false, paintLine);
			canvas.drawArc(oval, angles[1].angle, angles[2].angle - angles[1].angle, false, paintLine);
		} else {
			// Two separate arcs: angles 0→1 and 2→3. For example, 10→100 and 190→280.
			canvas.drawArc(oval, angles[0].angle, angles[1].angle - angles[0].angle, false, paintLine);
			canvas.drawArc(oval, angles[2].angle, angles[3].angle - angles[2].angle, false, paintLine);
		}
	}
	
	/**
	 * Represents angle in an algorithm class. Needed for angle sorting and calculation.
	 */
	private class Angle implements Comparable<Angle>{
		float angle;
		boolean isStartAngle;
		
		Angle(float angle, boolean isStartAngle){
			this.angle = angle;
			this.isStartAngle = isStartAngle;
		}

		@Override
		public int compareTo(Angle another) {
			// Sorts ascending by angle only; the flag plays no part in the order.
			return Float.valueOf(angle).compareTo(another.angle);
		}
		
		@Override
		public String toString() {
			return String.format("Angle: '%s', isStartAngle: '%s'", this.angle, this.isStartAngle);
		}
	}
	
	/**
	 * The method calculates angles between two points in reference a third point.
	 * param 	center 		center of the coordinates
	 * param	pointToRote point for rotation
	 * return 	float value of the angle
	 */
	private float calculateAngle(PointF center, PointF pointToRote) {
		
		// Move points so center is on zero coordinates
		PointF rotatedPoint = new PointF(pointToRote.x - center.x, pointToRote.y - center.y);
		
		// With screen y pointing down, atan2(y, x) in degrees turns the same way as Canvas.drawArc
		// angles.
		float angle = (float) Math.toDegrees(Math.atan2(rotatedPoint.y, rotatedPoint.x));
		
		// Maps atan2's (-180, 180] range to [0, 360), so sorting works. For example, -90 becomes
		// 270.
		if(angle < 0) {
			angle += 180 + 180;
		}
		
		return angle;
	}
}
